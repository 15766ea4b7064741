/*
 * Decides whether a village may have a baby and handles babies once they are born. Birth hooks
 * call born() to queue a baby, and settle(mgr) later drains that queue: each baby is recorded for
 * a chat announcement and, if it sits in a Barracks or Mage Tower, is moved to the nearest free
 * house bed. tick(server) sends the pending announcements, waiting briefly for each baby's name.
 * The birth gate builds on houseBedsFree/spareBeds and why(), and checked() keeps one Night per
 * village id so each night ends with a single log line on why no birth was tried. The born queue,
 * the pending announcements and the nights map are static and shared by every village.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.BarracksBuilding;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.HouseBuilding;
import com.alex.test.village.building.MageTowerBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageInventory;
import com.alex.test.village.building.TownHallBuilding;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.tokens.VillageItemOwnership;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.api.VillagerCapEvent;

/**
 * Village births: the population cap, spare house beds, birth announcements,
 * moving babies out of Barracks and Mage Towers, and the nightly report of
 * what stopped a birth.
 */
public final class Births {
    /** Servings one Storage room must hold for a birth. */
    private static final int FOOD_RESERVE = 16;
    /** Wellbeing a parent needs to count as content. */
    private static final float CONTENT = 42.0F;
    /** Hunger a parent needs to count as fed. */
    private static final float FED = 50.0F;

    private Births() {}

    /** Whether births are limited by spare house beds. */
    public static boolean allBeds() {
        return Config.on(Config.BIRTHS_ALL_BEDS);
    }

    /**
     * The configured population cap for births, or {@code original} when it
     * can't be read.
     */
    public static int cap(int original) {
        try {
            return Config.BIRTHS_MAX_POP.get();
        } catch (RuntimeException e) {
            return original;
        }
    }

    /**
     * Like {@link #cap(int)}, but posts the cap as a {@link VillagerCapEvent}
     * so listeners can change it for this village.
     */
    public static int cap(VillageManager mgr, int original) {
        // Listeners start from the configured cap, or from original when the config can't be read.
        int cap = cap(original);
        try {
            // Owner and name stay null for an unclaimed village or a claim without an owner; the
            // event is posted either way.
            java.util.UUID owner = null;
            String name = null;
            var claim = mgr.claim();
            if (claim != null && claim.hasOwner()) {
                owner = claim.ownerId();
                name = claim.ownerName();
            }
            var e = new VillagerCapEvent(mgr.getVillageId(), owner, name, cap);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(e);
            // Whatever value the listeners leave on the event becomes the cap for this village.
            return e.cap();
        } catch (RuntimeException | LinkageError e) {
            return cap; // a failing listener keeps the configured cap
        }
    }

    /** Every bed held by a saved bed assignment. */
    private static java.util.Set<BlockPos> claimed(VillageManager mgr) {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        // Collected into a set, so two assignments naming the same position count it once.
        for (VillageManager.SavedBedAssignment c : mgr.getSavedBedAssignments()) out.add(c.bedPos());
        return out;
    }

    private static List<BlockPos> free(VillageManager mgr, Building b, List<BlockPos> beds,
                                       int room, java.util.Set<BlockPos> claimed) {
        // Room left is the building's room minus the claims it already holds, e.g. room 10 with 3
        // claims leaves 7; if the claims reach the room, left is zero or less and nothing is
        // returned.
        int left = room - mgr.buildingBedClaims(b.getItemFrameId()).size();
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos bed : beds) {
            // Uses continue rather than break, so once the limit is reached the loop just runs
            // out; claimed beds never count towards the limit.
            if (out.size() >= left || claimed.contains(bed)) continue;
            // Skip positions that aren't a bed head.
            if (!keepable(mgr, bed)) continue;
            out.add(bed);
        }
        return out;
    }

    /**
     * Whether a bed position can be kept: a loaded one must be the head of a
     * bed; unloaded or unreadable positions are kept.
     */
    static boolean keepable(VillageManager mgr, BlockPos bed) {
        try {
            ServerLevel level = mgr.getLevel();
            // A position in an unloaded chunk is not read, so it is kept rather than dropped from
            // the bed count.
            if (level == null || !level.isLoaded(bed)) return true;
            BlockState s = level.getBlockState(bed);
            // Only the head half qualifies, so a two-block bed is counted once and a broken or
            // replaced bed is dropped.
            return s.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                    && s.getValue(net.minecraft.world.level.block.BedBlock.PART)
                    == net.minecraft.world.level.block.state.properties.BedPart.HEAD;
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /** House beds in valid houses that nobody holds a bed claim for. */
    static List<BlockPos> freeHouseBeds(VillageManager mgr) {
        // Built once and shared by every house, so no bed held anywhere in the village is offered
        // as free.
        java.util.Set<BlockPos> claimed = claimed(mgr);
        // A LinkedHashSet, not a list: keeps the order and lists each bed once.
        java.util.Set<BlockPos> out = new java.util.LinkedHashSet<>();
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof HouseBuilding house) || !house.isValid()) continue;
            out.addAll(free(mgr, house, house.getAllBeds(), house.getCapacity(), claimed));
        }
        // The copy keeps the order of getBuildings() and then each house's bed list, which settle
        // relies on when distances tie.
        return new ArrayList<>(out);
    }

    /**
     * Does this villager hold a bed claim on a bed its building still lists?
     * Claims on missing or invalid buildings count as a bed.
     */
    private static boolean hasBed(VillageManager mgr, java.util.UUID villager,
                                  java.util.Map<java.util.UUID, Building> byId) {
        // No saved assignment means no bed, whatever building the villager stands in.
        VillageManager.SavedBedAssignment c = mgr.bedClaimOf(villager);
        if (c == null) return false;
        Building b = byId.get(c.buildingId());
        if (b == null || !b.isValid()) return true; // can't tell, leave it
        // Each building type lists its beds through its own getter; houses use getAllBeds(), the
        // others getBeds().
        var beds = b instanceof HouseBuilding house ? house.getAllBeds()
                : b instanceof BarracksBuilding ba ? ba.getBeds()
                : b instanceof MageTowerBuilding ma ? ma.getBeds()
                : b instanceof TownHallBuilding th ? th.getBeds() : null;
        // Unknown building type: can't tell, so count it as a bed.
        return beds == null || beds.contains(c.bedPos());
    }

    /**
     * Free house beds and the number of villagers that still need one, as
     * {@code {free, need}}. Defenders and mages only need a house bed once the
     * Barracks and Mage Tower beds run out.
     */
    static int[] houseBedsFree(VillageManager mgr) {
        java.util.Set<BlockPos> claimed = claimed(mgr);
        java.util.Map<java.util.UUID, Building> byId = new java.util.HashMap<>();
        int barracks = 0, tower = 0;
        for (Building b : mgr.getBuildings()) {
            // Invalid buildings go into the map too, so hasBed can find them and count their
            // claims as beds.
            byId.put(b.getItemFrameId(), b);
            if (!b.isValid()) continue;
            if (b instanceof BarracksBuilding ba) {
                // Barracks offer 9 beds when mgr.barracksNeedsCaptain(ba) is true and 10
                // otherwise; Mage Towers offer 8, each less the claims already held.
                barracks += free(mgr, ba, ba.getBeds(), mgr.barracksNeedsCaptain(ba) ? 9 : 10, claimed).size();
            } else if (b instanceof MageTowerBuilding ma) {
                tower += free(mgr, ma, ma.getBeds(), 8, claimed).size();
            }
        }
        int needHouse = 0, defenders = 0, mages = 0;
        for (VillagerModel m : mgr.getVillagers()) {
            // Villagers who already hold a bed need nothing and are not counted in any group.
            if (hasBed(mgr, m.npcId, byId)) continue;
            com.alex.test.village.villagers.core.Profession p =
                    m.brain() == null ? null : m.brain().profession();
            // A villager without a brain has no profession and is counted as needing a house bed.
            if (p == com.alex.test.village.villagers.core.Profession.MAGE) mages++;
            else if (p != null && p.isDefender()) defenders++;
            else needHouse++;
        }
        // Mages overflow into the Barracks, and whoever the Barracks can't take
        // needs a house bed.
        needHouse += Math.max(0, defenders + Math.max(0, mages - tower) - barracks);
        int freeHouse = freeHouseBeds(mgr).size();
        return new int[] { freeHouse, needHouse };
    }

    /** Spare house beds beyond what the current villagers need. */
    public static int spareBeds(VillageManager mgr) {
        int[] h = houseBedsFree(mgr);
        // Can be negative: 2 free house beds against 5 villagers who need one gives -3.
        return h[0] - h[1];
    }

    /** Babies waiting to be announced and settled. */
    private static final java.util.Deque<NpcEntity> born = new java.util.ArrayDeque<>();

    /** Queues a newly born baby for {@link #settle(VillageManager)}. */
    public static void born(NpcEntity baby) {
        // Null babies are dropped here, so settle never sees one.
        if (baby != null) born.add(baby);
    }

    /** Announces every queued baby and moves it to a house bed if needed. */
    public static void settle(VillageManager mgr) {
        NpcEntity baby;
        // Each baby is taken off the queue before its handlers run, so a handler that throws can't
        // leave it queued to be handled again.
        while ((baby = born.poll()) != null) {
            // Both are best-effort and independent.
            try { announce(mgr, baby); } catch (RuntimeException | LinkageError e) {
                Log.info("Births: couldn't announce a baby: " + e);
            }
            try { settle(mgr, baby); } catch (RuntimeException | LinkageError e) {
                Log.info("Births: couldn't move a baby to a house: " + e);
            }
        }
    }

    // ===== Announcing =====

    private record Pending(VillageManager mgr, com.alex.test.entity.NpcEntity baby, long since) {}
    /** Births not announced yet, oldest first, with the village that owns them. */
    private static final java.util.List<Pending> unnamed = new java.util.ArrayList<>();

    /**
     * Only records the birth with the wall-clock time; tick sends the message later.
     */
    private static void announce(VillageManager mgr,
                                 com.alex.test.entity.NpcEntity baby) {
        // When announcements are off, the baby is missing or the village has no level, nothing is
        // recorded and this birth is never announced.
        if (!Config.on(Config.BIRTHS_ANNOUNCE)
                || baby == null || mgr.getLevel() == null) return;
        unnamed.add(new Pending(mgr, baby, System.currentTimeMillis()));
    }

    /**
     * Once a second, announces pending births in chat: as soon as the baby has
     * a name, or without one after 30 seconds.
     */
    public static void tick(MinecraftServer server) {
        // Runs on every 20th server tick, once a second at the normal tick rate, and costs nothing
        // while no birth is pending.
        if (unnamed.isEmpty() || server.getTickCount() % 20 != 0) return;
        long now = System.currentTimeMillis();
        java.util.Iterator<Pending> it = unnamed.iterator();
        while (it.hasNext()) {
            Pending b = it.next();
            String name = b.baby().givenName();
            // Wait up to 30 seconds for the baby's name.
            if (name == null && now - b.since() < 30_000) continue;
            // Removed before the level check, so an entry whose village has lost its level is
            // dropped without a message.
            it.remove();
            if (b.mgr().getLevel() == null) continue;
            // The head count is taken when the message is sent, so it includes anything that
            // changed since the birth.
            int n = b.mgr().getVillagers().size();
            // The message names the village, so births in several villages stay apart.
            var msg = net.minecraft.network.chat.Component.literal(
                    "[" + VillageAudience.name(b.mgr()) + "] A baby villager was born"
                    + (name == null ? "!" : ": " + name + "!") + " The village now has "
                    + n + " villager" + (n == 1 ? "" : "s") + ".")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE);
            VillageAudience.routine(server, b.mgr(), msg);
        }
    }

    // ===== Beds for babies =====

    private static boolean noBabies(Building b) {
        return b instanceof com.alex.test.village.building.BarracksBuilding
                || b instanceof com.alex.test.village.building.MageTowerBuilding;
    }

    /**
     * Moves a baby born inside a Barracks or Mage Tower, or given a bed in one,
     * to the nearest free house bed and asks for a bed for it.
     */
    private static void settle(VillageManager mgr, NpcEntity baby) {
        // A baby that died before being settled is left alone.
        if (!baby.isAlive()) return;
        BlockPos at = baby.blockPosition();
        boolean move = false;
        for (Building b : mgr.getBuildings()) {
            // The first valid Barracks or Mage Tower whose room contains the baby's block is
            // enough to move it.
            if (noBabies(b) && b.isValid() && b.isInRoom(at)) { move = true; break; }
        }
        UUID id = baby.getNpcId();
        // Null when the baby has no assigned bed; noBabies(null) is false, so that case falls
        // through.
        Building bedIn = mgr.getAssignedBedBuilding(id);
        // A bed in a Barracks or Mage Tower is no place for a baby: release it.
        if (noBabies(bedIn)) {
            // The bed is released even if no house bed turns out to be free below.
            mgr.releaseBedFor(id);
            move = true;
        }
        if (!move) return;
        BlockPos to = null;
        double best = Double.MAX_VALUE;
        // Nearest by squared distance; on a tie the earlier bed in freeHouseBeds order wins.
        for (BlockPos bed : freeHouseBeds(mgr)) {
            double dd = bed.distSqr(at);
            if (dd < best) { best = dd; to = bed; }
        }
        if (to == null) {
            Log.info("Births: a baby was born in a Barracks or Mage Tower at " + at.toShortString()
                    + " and no house bed is free");
            return;
        }
        // Adding 0.5 to X and Z puts the baby at the middle of the bed block, with 0.6 added to Y.
        baby.teleportTo(to.getX() + 0.5, to.getY() + 0.6, to.getZ() + 0.5);
        VillagerModel model = mgr.getModel(id);
        // The bed request comes after the move; a baby with no model is moved but asks for no bed.
        if (model != null) mgr.requestBedFor(model);
        Log.info("Births: moved a baby born in a Barracks or Mage Tower at " + at.toShortString()
                + " to a house bed at " + to.toShortString());
    }

    // ===== Birth gate =====

    /**
     * The number of villagers plus spare house beds, when births are limited
     * by spare house beds.
     *
     * @return that number, or null when the rule is off or can't be measured.
     */
    public static Integer bedsForBirths(VillageManager mgr) {
        // Null tells the caller this rule is off, as opposed to a count of zero.
        if (!allBeds()) return null;
        try {
            // Example: 10 villagers and 2 spare house beds give 12; a shortage of 3 with 10
            // villagers gives 7.
            return mgr.getVillagers().size() + spareBeds(mgr);
        } catch (RuntimeException | LinkageError e) {
            // A number that can't be measured is not reported.
            return null;
        }
    }

    /**
     * Counts every bed getBeds() lists in valid houses, claimed or not.
     */
    private static int houseBeds(VillageManager mgr) {
        int n = 0;
        for (Building b : mgr.getBuildings()) {
            if (b instanceof HouseBuilding house && house.isValid()) n += house.getBeds().size();
        }
        return n;
    }

    /** The most food in any one Storage room, in servings: home-cooked food
     *  counts as one serving, anything else as a quarter. */
    static int bestStorageFood(ServerLevel level, VillageManager mgr) {
        int best = 0;
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof StorageBuilding s) || !s.isValid()) continue;
            float total = 0f;
            for (StorageInventory chest
                    : StorageBuilding.inventories(level, s.findChestsWithResource(level, StorageBuilding.ResourceType.FOOD))) {
                for (int i = 0; i < chest.size(); i++) {
                    ItemStack st = chest.peek(i);
                    // Only food the room may use counts.
                    if (!s.mayUse(level, st)) continue;
                    if (!VillageItemOwnership.isVillagerFood(st)) continue;
                    // Example: 10 home-made servings and 12 other food items give 10 + 12 × 0.25 =
                    // 13 servings.
                    total += st.getCount() * (FoodCatalog.isHomeMade(st) ? 1f : 0.25f);
                }
            }
            // Truncated per room, so 13.75 counts as 13, and rooms are never added together.
            best = Math.max(best, (int) total);
        }
        return best;
    }

    /** The line saying nothing stops a birth, or null when births aren't
     *  limited by spare house beds. */
    static String ready(VillageManager mgr) {
        if (!allBeds()) return null;
        // Plural unless exactly one: 0 gives "0 spare house beds".
        int spare = spareBeds(mgr);
        return "nothing is stopping them: " + spare + " spare house bed" + (spare == 1 ? "" : "s")
                + ". With a couple asleep at home, each night has a 40% chance of a baby.";
    }

    /** Per-village state of the current night for {@link #checked}. */
    private static final class Night {
        /**
         * Set once a birth was tried or happened tonight; it stops later checks from recording
         * reasons.
         */
        boolean tried;
        /**
         * Set when a check found nothing blocking and a couple asleep, so tell can say no check
         * fell on them.
         */
        boolean coupleSeen;
        /**
         * The latest reasons found; it starts as an empty immutable list and is replaced, never
         * changed in place.
         */
        List<String> why = List.of();
    }

    /**
     * Keyed by village id; an entry exists only from the first night check until the night's
     * report.
     */
    private static final java.util.Map<UUID, Night> nights = new java.util.HashMap<>();

    /**
     * Records a birth check for the village. At night it notes whether a birth
     * was tried and, if not, why; when the night ends it logs a summary.
     */
    public static void checked(VillageManager mgr, ServerLevel level, long now, long lastAttempt,
                               boolean nightEnding, boolean born) {
        UUID id = mgr.getVillageId();

        // Daytime: report any night still open and stop.
        if (!nightEnding && !com.alex.test.village.brain.VillagerBrain.isNight(level)) {
            Night n = nights.remove(id);
            if (n != null) tell(mgr, n);
            return;
        }
        // The first night check for a village creates its record.
        Night n = nights.computeIfAbsent(id, k -> new Night());
        // lastAttempt equal to now means an attempt was made on this very check.
        if (born || lastAttempt == now) {
            n.tried = true;
            Log.info("Births: " + VillageAudience.name(mgr)
                    + (born ? " had a baby (" : " tried for a baby and had no luck (")
                    + spareBeds(mgr) + " spare house beds)");
        } else if (!n.tried) {
            // Long.MIN_VALUE means no attempt yet; otherwise 24000 ticks is one day, so with now
            // 50000 and lastAttempt 30000 the gap of 20000 is too short.
            if (lastAttempt != Long.MIN_VALUE && now - lastAttempt < 24000L) {
                n.why = List.of("it tried less than a day ago.");
            } else {
                // Recomputed on every check until a try happens, so the report gives the reasons
                // from the night's last check.
                n.why = why(level, mgr);
                // coupleSeen is only ever set, never cleared, within a night.
                if (n.why.isEmpty() && coupleAsleep(mgr)) n.coupleSeen = true;
            }
        }
        if (nightEnding) {
            // Night over - report and forget.
            nights.remove(id);
            // The record is removed before the report, so the next night starts fresh.
            tell(mgr, n);
        }
    }

    private static void tell(VillageManager mgr, Night n) {
        // Nights with a try, and villages with nobody in them, produce no log line.
        if (n.tried || mgr.getVillagers().isEmpty()) return;
        Log.info("Births: " + VillageAudience.name(mgr) + " didn't try for a baby last night: "
                + (!n.why.isEmpty() ? String.join(" ", n.why)
                : n.coupleSeen ? "a couple was asleep, but no check fell on it."
                : "no couple sharing a house was asleep at the same time."));
    }

    /** Whether two grown-ups with beds in the same house are asleep in them. */
    private static boolean coupleAsleep(VillageManager mgr) {
        java.util.Map<Building, Integer> n = new java.util.HashMap<>();
        for (VillagerModel m : mgr.getVillagers()) {
            // Children and villagers without a brain never count as a parent.
            if (m.brain() == null || m.brain().profession() == com.alex.test.village.villagers.core.Profession.CHILD) continue;
            if (!mgr.isSleepingInAssignedBed(m)) continue;
            if (!(mgr.getAssignedBedBuilding(m.npcId) instanceof HouseBuilding house)) continue;
            // merge returns the new count for that house, so the second sleeper in the same house
            // ends the search.
            if (n.merge(house, 1, Integer::sum) >= 2) return true;
        }
        return false;
    }

    /**
     * Everything that stops the village from having a baby, as lines. Empty
     * means nothing does.
     *
     * @param level the level to check Storage food in; null skips that check.
     */
    public static List<String> why(ServerLevel level, VillageManager mgr) {
        List<String> out = new ArrayList<>();
        try {
            if (!mgr.rules().birthsEnabled())
                out.add("Births are switched off in the Mayor's village rules.");
            int people = mgr.getVillagers().size();
            // 64 is the fallback when the configured cap can't be read; listeners may still change
            // it.
            int cap = cap(mgr, 64);
            // The cap is reached at equality: 64 villagers with a cap of 64 is blocked.
            if (people >= cap) out.add("The village has " + people + " villagers" +
                    " and babies stop at " + cap + ".");
            if (allBeds()) {
                int spare = spareBeds(mgr);
                if (spare <= 0) {
                    // Say which shortage this is.
                    int[] h = houseBedsFree(mgr);
                    int homeless = h[1], free = h[0];
                    // Example: 1 homeless villager and 0 free beds give "1 villager needs a house
                    // bed and no house bed is free."
                    out.add(homeless == 0
                            ? "No spare house bed: every house bed is taken." +
                              " Add a house bed for the baby (barracks, tower and Town Hall beds don't count)."
                            : "No spare house bed: " + homeless + " villager"
                              + (homeless == 1 ? " needs" : "s need") + " a house bed and "
                              + (free == 0 ? "no house bed is" : free == 1 ? "only 1 is" : "only " + free + " are")
                              + " free. Add house beds for them, and one more for the baby.");
                }
            } else {
                // Only house beds count.
                int beds = houseBeds(mgr);
                // Beds must outnumber villagers: 6 beds for 6 villagers is blocked, since the baby
                // needs one too.
                if (beds <= people) out.add("Not enough house beds: " + beds + " for " + people
                        + " villagers (barracks and tower beds don't count).");
            }
            // Only the best single Storage room counts.
            if (level != null && VillageStock.loaded(level, mgr)) {
                int food = bestStorageFood(level, mgr);
                if (food < FOOD_RESERVE) out.add("Not enough food in one Storage room: " + food
                        + " of 16 (home-cooked food counts fully, other food a quarter).");
            }
            // Per house: grown-ups living in it, and how many of them are fed and content.
            java.util.Map<Building, int[]> houses = new java.util.LinkedHashMap<>();
            for (VillagerModel m : mgr.getVillagers()) {
                if (m.brain() == null
                        || m.brain().profession() == com.alex.test.village.villagers.core.Profession.CHILD) continue;
                Building home = mgr.getAssignedBedBuilding(m.npcId);
                if (!(home instanceof HouseBuilding) || !home.isValid()) continue;
                // n[0] counts grown-ups with a bed in this house and n[1] those of them who are
                // fed and content.
                int[] n = houses.computeIfAbsent(home, k -> new int[2]);
                n[0]++;
                var needs = m.brain().needs();
                // Both limits are inclusive: wellbeing 42 with hunger 50 counts.
                if (needs.wellbeing >= CONTENT && needs.hunger >= FED) n[1]++;
            }
            boolean pair = false, ready = false;
            // ready needs two fed, content grown-ups in one house, which also makes that house a
            // pair.
            for (int[] n : houses.values()) { pair |= n[0] >= 2; ready |= n[1] >= 2; }
            // At most one of the two couple lines is added; a missing pair hides the fed/content
            // check.
            if (!pair) {
                out.add("No house has two grown-ups living in it (parents share a house).");
            } else if (!ready) {
                out.add("No two grown-ups sharing a house are both fed (hunger 50+) and content (wellbeing 42+).");
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure ends the checks where it happened; the lines found so far are still
            // returned.
            Log.info("Couldn't check births: " + e);
        }
        return out;
    }
}
