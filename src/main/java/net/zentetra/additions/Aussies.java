/*
 * Keeps a server-wide record of which villagers are Aussies, which villages have had one seeded,
 * and which players each Aussie has met, saved in overworld data under one key. Aussies are made
 * in two ways: naming suggests an Aussie name when a villager is first named, and seed renames an
 * existing villager once a village is big enough. tick drives everything: each minute it prunes
 * and seeds, every hundred ticks it retries pending boosts, and every ten ticks it scans players
 * for Aussies they walked up to or are staring at. Right-clicks arrive through onInteract, and
 * per-player cooldowns live in memory until onLogout drops them.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.names.VillagerNameBook;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Aussie villagers. Each village gets up to {@link #limit} of them, either
 * named as Aussies when they are first named or converted from existing
 * villagers. Aussies get a skill boost and talk to players who walk up to
 * them, look at them or right-click them.
 */
final class Aussies {

    /**
     * Private constructor, as only static members are used.
     */
    private Aussies() {}

    /**
     * Brain-data flag set once the intelligence roll and the job-bonus roll have been made, so
     * boost never re-rolls them for the same villager.
     */
    private static final String BOOSTED = "TTAdditionsAussieBoost2";
    /**
     * Brain-data key holding a job bonus not yet applied; a value above zero here makes
     * boostPending retry the villager.
     */
    private static final String JOB_BONUS = "TTAdditionsAussieJobBonus";

    // --- Persistent state ---------------------------------------------------

    static final class Data extends SavedData {
        /** Aussie → the village they were seeded into. */
        final Map<UUID, UUID> aussies = new HashMap<>();
        /** Villages already seeded (even if all their Aussies have left). */
        final Set<UUID> seeded = new HashSet<>();
        /** Aussie → players they have already introduced themselves to. */
        final Map<UUID, Set<UUID>> met = new HashMap<>();

        /**
         * One shared instance stored in the overworld's data storage, so every dimension reads and
         * writes the same record; it is created empty through Data::new on first use and otherwise
         * read through load.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Data::new, Data::load, null), "zentetra_additions_aussies");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            // All three collections are written as UUID strings: aussies as a compound of villager
            // to village, seeded as a list, and met as a compound whose values are lists of player
            // ids.
            CompoundTag a = new CompoundTag();
            aussies.forEach((npc, village) -> a.putString(npc.toString(), village.toString()));
            tag.put("aussies", a);
            ListTag s = new ListTag();
            for (UUID id : seeded) s.add(StringTag.valueOf(id.toString()));
            tag.put("seeded", s);
            CompoundTag m = new CompoundTag();
            met.forEach((npc, players) -> {
                ListTag l = new ListTag();
                for (UUID p : players) l.add(StringTag.valueOf(p.toString()));
                m.put(npc.toString(), l);
            });
            tag.put("met", m);
            return tag;
        }

        /**
         * Each entry is parsed on its own, and an entry whose UUID text fails to parse is dropped,
         * so one bad key does not lose the rest.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider r) {
            Data d = new Data();
            CompoundTag a = tag.getCompound("aussies");
            for (String k : a.getAllKeys()) {
                try {
                    d.aussies.put(UUID.fromString(k), UUID.fromString(a.getString(k)));
                } catch (IllegalArgumentException ignored) {}
            }
            // Type 8 selects string tags, the form that save writes.
            for (Tag t : tag.getList("seeded", 8)) {
                try {
                    d.seeded.add(UUID.fromString(t.getAsString()));
                } catch (IllegalArgumentException ignored) {}
            }
            CompoundTag m = tag.getCompound("met");
            for (String k : m.getAllKeys()) {
                // Here one unparseable player id drops that villager's whole met set, because the
                // try surrounds the inner loop.
                try {
                    Set<UUID> players = new HashSet<>();
                    for (Tag t : m.getList(k, 8)) players.add(UUID.fromString(t.getAsString()));
                    d.met.put(UUID.fromString(k), players);
                } catch (IllegalArgumentException ignored) {}
            }
            return d;
        }
    }

    // --- Seeding ------------------------------------------------------------

    /** How many Aussies this village is entitled to right now. */
    static int limit(VillageManager mgr) {
        // Villages whose live member count reaches AUSSIE_BIG get the larger cap; with AUSSIE_BIG
        // set to 10, a village of 10 uses AUSSIE_MAX_BIG and one of 9 uses AUSSIE_MAX.
        return mgr.getVillagers().size() >= Config.AUSSIE_BIG.get()
                ? Config.AUSSIE_MAX_BIG.get() : Config.AUSSIE_MAX.get();
    }

    /** Aussies of this village who are still among its live members. */
    static int count(Data d, VillageManager mgr) {
        // Entries count only if they point at this village and the villager still appears in its
        // member list, so departed Aussies that seed has not yet pruned do not use up the limit.
        Set<UUID> here = new HashSet<>();
        for (VillagerModel m : mgr.getVillagers()) here.add(m.npcId);
        int n = 0;
        for (Map.Entry<UUID, UUID> e : d.aussies.entrySet()) {
            if (e.getValue().equals(mgr.getVillageId()) && here.contains(e.getKey())) n++;
        }
        return n;
    }

    /** Whether this villager is one of ours. */
    static boolean is(MinecraftServer s, NpcEntity npc) {
        // Membership is by NPC id alone, whatever village the entry names.
        return Data.get(s).aussies.containsKey(npc.getNpcId());
    }

    /** A random Aussie name not yet taken in the name book, or null after 300 tries. */
    static String freeName(MinecraftServer s) {
        // Names are a random first name plus a random last name; the book is only consulted, so
        // nothing is reserved here.
        VillagerNameBook book = VillagerNameBook.get(s);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < 300; i++) {
            String name = AussieLines.FIRST_NAMES[r.nextInt(AussieLines.FIRST_NAMES.length)] + " "
                    + AussieLines.LAST_NAMES[r.nextInt(AussieLines.LAST_NAMES.length)];
            if (!book.isTaken(name)) return name;
        }
        // Returning null after 300 collisions lets callers skip this round instead of looping
        // while most name pairs are taken.
        return null;
    }

    /**
     * Called for a villager that has no name yet: suggests an Aussie name
     * for them if their village is still under its limit, and boosts them.
     * Villagers that already have a suggested name are skipped.
     */
    static void naming(NpcEntity npc) {
        // Only server-side villagers are handled, since the village manager and saved data come
        // from the ServerLevel.
        if (!Config.on(Config.AUSSIE_ON) || !(npc.level() instanceof ServerLevel sl)) return;
        if (!eligible(npc) || npc.givenName() != null || !npc.isVillageMember()) return;
        // A suggestion already stands.
        if (!npc.getBrainData().getString("SuggestedName").isBlank()) return;

        VillageManager mgr = npc.resolveVillageManager(sl);
        if (mgr == null) return;
        Data d = Data.get(sl.getServer());
        // The cap is checked before any state changes, so a full village leaves the villager to
        // ordinary naming.
        if (count(d, mgr) >= limit(mgr)) return;
        String name = freeName(sl.getServer());
        if (name == null) return;

        // The name is only proposed through brain data. Recording the villager in aussies and its
        // village in seeded at the same time means seed will not also convert someone there.
        npc.getBrainData().putString("SuggestedName", name);
        d.aussies.put(npc.getNpcId(), mgr.getVillageId());
        d.seeded.add(mgr.getVillageId());
        d.setDirty();
        // Boost right away rather than waiting for the pending sweep.
        try {
            // Boost failures are swallowed because BOOSTED stays unset, so boostPending retries
            // this villager within a hundred ticks.
            VillagerModel model = mgr.getModel(npc.getNpcId());
            if (model != null && model.brain() != null) boost(npc, model.brain());
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Eligible at all: everyone but the Mayor and children. */
    private static boolean eligible(NpcEntity npc) {
        // Mayors and children are excluded both from naming suggestions and from conversion.
        return !(npc instanceof MayorEntity) && npc.getProfession() != Profession.CHILD;
    }

    /**
     * Housekeeping once a minute: forget Aussies who are no longer in their
     * village, and, if conversion is on, turn one named villager whose name
     * wasn't chosen into an Aussie in each village of at least three that
     * hasn't been seeded yet. The new name is claimed through the
     * {@link VillagerNameBook}, and the village is told about it.
     */
    private static void seed(MinecraftServer s, Data d) {
        // A villager counts as gone when its village manager no longer exists or its id is missing
        // from that village's member list. Each removal also clears its met set and marks the data
        // dirty, so met keeps no entries for untracked villagers.
        VillageManagerRegistry registry = VillageManagerRegistry.get(s);
        d.aussies.entrySet().removeIf(e -> {
            VillageManager mgr = registry.get(e.getValue());
            boolean gone = mgr == null
                    || mgr.getVillagers().stream().noneMatch(m -> m.npcId.equals(e.getKey()));
            if (gone) {
                d.met.remove(e.getKey());
                d.setDirty();
            }
            return gone;
        });

        // The pruning above runs even with conversion off; only the conversion below depends on
        // AUSSIE_CONVERT.
        if (!Config.on(Config.AUSSIE_CONVERT)) return;
        for (VillageManager mgr : registry.all()) {
            UUID vid = mgr.getVillageId();
            // seeded makes conversion a once-per-village event: after a village is marked, losing
            // its Aussies does not trigger another conversion.
            if (d.seeded.contains(vid)) continue;
            if (count(d, mgr) > 0) {
                // Seeded already through the naming hook — nothing to do.
                d.seeded.add(vid);
                d.setDirty();
                continue;
            }
            // Small villages are skipped without being marked, so they are checked again each
            // minute until they have three members.
            if (mgr.getVillagers().size() < 3) continue;

            // Candidates must be loaded, alive, eligible and already named, with GivenNameChosen
            // unset; converted villagers get that flag below, so they are never picked twice.
            List<NpcEntity> pick = new ArrayList<>();
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity n = m.puppet();
                if (n == null || !n.isAlive()) continue;
                if (!eligible(n) || n.givenName() == null) continue;
                if (n.getBrainData().getBoolean("GivenNameChosen")) continue;
                pick.add(n);
            }
            if (pick.isEmpty()) continue;
            NpcEntity npc = pick.get(ThreadLocalRandom.current().nextInt(pick.size()));
            String old = npc.givenName();

            String name = freeName(s);
            if (name == null) continue;
            VillagerNameBook book = VillagerNameBook.get(s);
            book.release(old, npc.getNpcId()); // free the old name for reuse BEFORE claiming
            // When the claim fails, the village stays out of seeded, so it is tried again on the
            // next minute's pass.
            if (!book.claim(name, npc.getNpcId())) {
                book.claim(old, npc.getNpcId()); // put it back; try the next village
                continue;
            }
            // Writing GivenName and GivenNameChosen makes the new name the villager's own and
            // keeps it out of future conversion; the activity label is then reset to its work
            // status.
            npc.getBrainData().putString("GivenName", name);
            npc.getBrainData().putBoolean("GivenNameChosen", true);
            npc.setActivityLabel(npc.workStatus());

            d.aussies.put(npc.getNpcId(), vid);
            d.seeded.add(vid);
            d.setDirty();
            // The announcement quotes the old name so the village can tell who was renamed.
            Component msg = Component.literal(old + " has been keepin' a secret:"
                    + " they're an Aussie! Call 'em " + name + " from now on.").withStyle(ChatFormatting.GOLD);
            VillageAudience.routine(s, mgr, msg);
        }
    }

    /**
     * Boost this villager's intelligence once and store a job bonus in their
     * brain data, which is applied to their jobs and cleared once that
     * succeeds.
     */
    static void boost(NpcEntity npc, VillagerBrain brain) {
        // On the first call both rolls are made and BOOSTED is set. Later calls only retry the
        // stored job bonus, and JOB_BONUS is removed once CultureBoost.jobs reports success, so a
        // bonus that cannot yet be applied stays pending.
        CompoundTag data = npc.getBrainData();
        if (brain == null) return;
        VillagerSkills skills = brain.skills();
        // The same cap bounds both the intelligence boost and the job boost.
        int cap = Config.AUSSIE_BOOST_CAP.get();
        if (!data.getBoolean(BOOSTED)) {
            CultureBoost.intelligence(skills, roll(), cap);
            data.putInt(JOB_BONUS, roll());
            data.putBoolean(BOOSTED, true);
        }
        int jobBonus = data.getInt(JOB_BONUS);
        if (jobBonus > 0 && CultureBoost.jobs(npc, skills, jobBonus, cap)) {
            data.remove(JOB_BONUS);
        }
        // Skills are written back to brain data on every call, even when no boost was applied this
        // time.
        skills.save(data);
        // Mark the skill versions alongside the written skills.
        VillagerAdmin.markSkillVersions(data);
    }

    /**
     * Uniform and inclusive at both ends: with min 2 and max 5, nextInt(4) gives 0 to 3, so the
     * result is 2 to 5. A max below min is raised to min, so the roll is then always min.
     */
    private static int roll() {
        int lo = Config.AUSSIE_BOOST_MIN.get();
        int hi = Math.max(lo, Config.AUSSIE_BOOST_MAX.get());
        return lo + ThreadLocalRandom.current().nextInt(hi - lo + 1);
    }

    /**
     * Boost loaded Aussies that haven't been boosted yet or still have a
     * pending job bonus.
     */
    private static void boostPending(MinecraftServer s, Data d) {
        // Runs every hundred ticks. Only Aussies whose village exists and whose puppet and brain
        // are loaded are tried, and one villager's failure does not stop the loop.
        VillageManagerRegistry registry = VillageManagerRegistry.get(s);
        for (Map.Entry<UUID, UUID> e : d.aussies.entrySet()) {
            VillageManager mgr = registry.get(e.getValue());
            VillagerModel m = mgr == null ? null : mgr.getModel(e.getKey());
            if (m == null || m.puppet() == null || m.brain() == null) continue;
            CompoundTag data = m.puppet().getBrainData();
            // Skipped once boosted with no bonus left, so finished villagers cost only this check.
            if (data.getBoolean(BOOSTED) && data.getInt(JOB_BONUS) <= 0) continue;
            try {
                boost(m.puppet(), m.brain());
            } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    /** /zentetra aussies — who and where. */
    static int list(net.minecraft.server.level.ServerPlayer p) {
        // Lists this village's Aussies with their top profession skill and intelligence. Loaded
        // ones are handed to Tracker to glow, and unloaded ones are boxed at their last seen spot.
        // The return value is the number listed, or 0 when there are none or no village.
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        Data d = Data.get(p.server);
        ArrayList<Entity> glow = new ArrayList<>();
        ArrayList<AABB> boxes = new ArrayList<>();

        List<Component> lines = new ArrayList<>();
        for (VillagerModel model : mgr.getVillagers()) {
            // Entries that point at another village are skipped even if the villager is a member
            // here.
            if (!mgr.getVillageId().equals(d.aussies.get(model.npcId))) continue;
            String name = model.name() != null && !model.name().isBlank() ? model.name() : "An Aussie";
            Profession job = VillageAudience.job(model);
            // Intelligence is floored to a whole number, so 7.8 shows as 7; a model with no brain
            // shows "?".
            String intel = model.brain() == null ? "?"
                    : String.valueOf((int) Math.floor(model.brain().skills().intelligence()));
            // Unloaded villagers have no entity, so their skills can't be read;
            // they are marked at their last seen spot instead.
            NpcEntity npc = model.puppet();
            String skill = "skills unknown (unloaded)";
            boolean boosted = false;
            if (npc != null && npc.isAlive()) {
                boosted = npc.getBrainData().getBoolean(BOOSTED);
                ProfessionSkill best = null;
                // The highest-level skill wins, ignoring NONE and CHILD; on equal levels the
                // earlier skill is kept because the comparison is strict.
                for (ProfessionSkill s : npc.getProfessionSkills()) {
                    if (s.profession() == Profession.NONE || s.profession() == Profession.CHILD) continue;
                    if (best == null || s.level() > best.level()) best = s;
                }
                skill = best == null ? "no skills yet"
                        : best.profession().shownName() + " level " + best.level();
                // Glow only entities in the player's own level.
                if (npc.level() == p.level()) glow.add(npc);
            } else if (model.lastSeenSpot() != null) {
                // The box covers the last seen block and the block above it.
                boxes.add(new AABB(model.lastSeenSpot()).expandTowards(0, 1, 0));
            }
            lines.add(Component.literal("  " + name + (job == null || job == Profession.NONE
                            ? "" : " (" + job.shownName() + ")")).withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("  " + skill + ", intelligence " + intel)
                            .withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(npc == null ? "" : boosted ? "  boosted" : "  not boosted yet")
                            .withStyle(ChatFormatting.DARK_GRAY)));
        }
        if (lines.isEmpty()) {
            p.sendSystemMessage(Component.literal("No Aussies in " + VillageAudience.inName(mgr)
                            + " yet (up to " + limit(mgr) + ").").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // The header counts listed lines against the current limit and pluralises on the limit,
        // giving for example "2 of 3 Aussies".
        p.sendSystemMessage(Component.literal(lines.size() + " of " + limit(mgr)
                        + " Aussie" + (limit(mgr) == 1 ? "" : "s") + " in " + VillageAudience.inName(mgr)
                        + " (glowing for " + Tracker.secondsLeft() + " seconds):")
                .withStyle(ChatFormatting.GOLD));
        lines.forEach(p::sendSystemMessage);
        // Tracker receives the glowing entities and boxes only after all messages are sent.
        Tracker.track(p, glow, boxes);
        return lines.size();
    }

    // --- Interaction --------------------------------------------------------

    /** Per-player interaction state. */
    private static final class Seen {
        /** Aussies physically nearby last seen, with hysteresis. */
        Set<UUID> near = new HashSet<>();
        /** What they're looking at right now, and since when. */
        UUID looking;
        long lookingSince;
        /** Aussie → tick of the last walk-up greeting. */
        final Map<UUID, Long> greeted = new HashMap<>();
        /**
         * Aussie → tick of the last look line to this player; another one needs 2400 ticks to
         * pass.
         */
        final Map<UUID, Long> lookedLine = new HashMap<>();
        /** Last anything-at-all line, per player — one sentence at a time. */
        long anyLine = -100_000;
        /** Last right-click, per player. */
        long clicked = -100_000;
        /** Last line per player, to re-roll repeats. */
        String last = "";
    }

    /**
     * Keyed by player UUID. Entries are created on the first scan or click and removed only on
     * logout; they are not saved, so cooldowns reset after a restart.
     */
    private static final Map<UUID, Seen> seen = new HashMap<>();
    /**
     * ticks counts to 10 for the player scan; seedTicks counts to 1200 for seed and also gates
     * boostPending on multiples of 100.
     */
    private static int ticks;
    private static int seedTicks;

    static void tick(MinecraftServer s) {
        if (!Config.on(Config.AUSSIE_ON)) return;
        Data d = Data.get(s);

        // When seedTicks reaches 1200 it resets to 0, so boostPending runs on the same tick as
        // seed and every 100 ticks after.
        if (++seedTicks >= 1200) {
            seedTicks = 0;
            seed(s, d);
        }
        // Promised boosts that were waiting for a job to exist.
        if (seedTicks % 100 == 0) boostPending(s, d);

        // The scan is skipped while no Aussies exist; ticks keeps growing meanwhile, so the scan
        // runs on the first tick after one appears.
        if (++ticks < 10 || d.aussies.isEmpty()) return;
        ticks = 0;
        long now = s.getTickCount();
        // The config gives minutes, at 1200 ticks a minute: 5 minutes gives 6000 ticks.
        long greetGap = Config.AUSSIE_GREET_MINUTES.get() * 1200L;

        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            Seen st = seen.computeIfAbsent(p.getUUID(), k -> new Seen());
            // Only alive, awake Aussies within 10 blocks of the player's box, in the player's own
            // level, are considered.
            List<NpcEntity> near = p.serverLevel().getEntitiesOfClass(NpcEntity.class,
                    p.getBoundingBox().inflate(10), n -> n.isAlive() && !n.isSleeping()
                            && d.aussies.containsKey(n.getNpcId()));
            Set<UUID> nowNear = new HashSet<>();
            NpcEntity looked = null;
            for (NpcEntity n : near) {
                UUID id = n.getNpcId();
                double dist = n.distanceTo(p);
                // Hysteresis: arrive within 6, leave beyond 8 — no flapping
                // when someone stands in the doorway.
                if (dist <= 6 || (dist <= 8 && st.near.contains(id))) {
                    nowNear.add(id);
                    // Walked up, unprompted.
                    if (!st.near.contains(id)) walkedUp(p, n, d, st, now, greetGap);
                }
                // Only the first looked-at Aussie in scan order counts.
                if (looked == null && lookingAt(p, n)) looked = n;
            }
            st.near = nowNear;

            // Looking away clears the gaze, so the 20-tick wait starts over.
            if (looked == null) {
                st.looking = null;
                continue;
            }
            UUID id = looked.getNpcId();
            // A new target only starts the timer; no line is said on that pass.
            if (!id.equals(st.looking)) {
                st.looking = id;
                st.lookingSince = now;
                continue;
            }
            // Steady gaze: worth a line, like anyone else whose eyes you catch.
            if (now - st.lookingSince < 20 || now - st.lookedLine.getOrDefault(id, -100_000L) < 2400) continue;
            st.lookedLine.put(id, now);
            // The Aussie turns to face the player. The line goes to the action bar rather than
            // chat, prefixed with the first name only.
            looked.getLookControl().setLookAt(p, 30.0F, 30.0F);
            String line = pick(st, AussieLines.lines(AussieLines.role(looked.getProfession()), AussieLines.Action.LOOK));
            p.displayClientMessage(Component.literal(first(looked) + ": ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(fill(line, looked, p)).withStyle(ChatFormatting.YELLOW)), true);
        }
    }

    /**
     * Someone walked up to an Aussie unprompted. The first meeting always
     * gets {@link AussieLines#FIRST}; after that a greeting is rolled at most
     * once per greeting gap, and a failed roll waits half a gap.
     */
    private static void walkedUp(ServerPlayer p, NpcEntity n, Data d, Seen st, long now, long greetGap) {
        // A first meeting is recorded and answered before any cooldown is checked; it also starts
        // the greeting clock for this Aussie.
        UUID id = n.getNpcId();
        Set<UUID> met = d.met.computeIfAbsent(id, k -> new HashSet<>());
        AussieLines.Role role = AussieLines.role(n.getProfession());
        if (!met.contains(p.getUUID())) {
            met.add(p.getUUID());
            d.setDirty();
            say(p, n, st, pick(st, AussieLines.lines(role, AussieLines.Action.FIRST)));
            st.greeted.put(id, now);
            return;
        }
        // Per-player clock — Seen is keyed by the watcher.
        if (now - st.greeted.getOrDefault(id, -greetGap) < greetGap || now - st.anyLine < 2400) return;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // A roll of 0.6 or more fails. Storing now - greetGap/2 halves the wait: with greetGap
        // 6000, a failure at tick 10000 stores 7000, and the next try is allowed from tick 13000.
        if (r.nextFloat() >= 0.6f) { // don't roll again the moment you step back away
            st.greeted.put(id, now - greetGap / 2);
            return;
        }
        st.greeted.put(id, now);
        // Special pools first: rare, then hurt player, rain, night.
        Level lvl = n.level();
        String[] pool;
        // Pools are checked in order, each with its own chance, so later pools come up less often
        // than their stated chance. RARE is 1 in 250, and HURT needs health under 30% of max,
        // below 6 of 20. RAIN needs sky above the Aussie, and NIGHT only applies in dimensions
        // with skylight.
        if (r.nextInt(250) == 0) pool = AussieLines.RARE;
        else if (p.getHealth() < p.getMaxHealth() * 0.3f && r.nextFloat() < 0.6f) pool = AussieLines.HURT;
        else if (lvl.isRaining() && lvl.canSeeSky(n.blockPosition()) && r.nextFloat() < 0.35f) pool = AussieLines.RAIN;
        else if (lvl.dimensionType().hasSkyLight() && lvl.isNight() && r.nextFloat() < 0.35f) pool = AussieLines.NIGHT;
        else pool = AussieLines.lines(role, AussieLines.Action.GREET);
        say(p, n, st, pick(st, pool));
    }

    /** Right-click an Aussie. */
    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Main hand only, since the event fires once per hand; one click gets one reply.
        if (!Config.on(Config.AUSSIE_ON) || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getTarget() instanceof NpcEntity n) || !is(p.server, n)) return;
        Seen st = seen.computeIfAbsent(p.getUUID(), k -> new Seen());
        long now = p.server.getTickCount();
        // The 600-tick cooldown is per player across all Aussies, and it is stamped before the
        // reply.
        if (now - st.clicked < 600) {
            return;
        }
        st.clicked = now;
        Data d = Data.get(p.server);
        AussieLines.Role role = AussieLines.role(n.getProfession());
        // Set.add returns true only when the player is new, which selects the FIRST lines and
        // marks the data dirty.
        boolean first = d.met.computeIfAbsent(n.getNpcId(), k -> new HashSet<>()).add(p.getUUID());
        if (first) {
            d.setDirty();
            say(p, n, st, pick(st, AussieLines.lines(role, AussieLines.Action.FIRST)));
        } else {
            say(p, n, st, pick(st, AussieLines.lines(role, AussieLines.Action.CLICK)));
        }
    }

    /** Send the line in chat like anyone else's, name in gold. */
    private static void say(ServerPlayer p, NpcEntity n, Seen st, String line) {
        // Stamping anyLine makes walk-up greetings wait 2400 ticks after any spoken line.
        st.anyLine = p.server.getTickCount();
        // Chat uses the full given name, unlike the look line's first name.
        String name = n.givenName() != null ? n.givenName() : "An Aussie";
        p.sendSystemMessage(Component.literal("<" + name + "> ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(fill(line, n, p)).withStyle(ChatFormatting.WHITE)));
    }

    /**
     * Avoids repeating the player's last line by stepping to the next entry: with pool {a, b, c}
     * and last b, a roll of b gives c, and a repeat of c wraps to a. st.last is shared across all
     * Aussies for this player, and an empty pool throws from nextInt.
     */
    private static String pick(Seen st, String[] pool) {
        String line = pool[ThreadLocalRandom.current().nextInt(pool.length)];
        if (line.equals(st.last) && pool.length > 1) {
            line = pool[(Arrays.asList(pool).indexOf(line) + 1) % pool.length];
        }
        st.last = line;
        return line;
    }

    /**
     * Text before the first space, or an empty string when the villager is unnamed.
     */
    private static String first(NpcEntity n) {
        String name = n.givenName();
        return name == null ? "" : name.split(" ")[0];
    }

    private static String fill(String line, NpcEntity n, ServerPlayer p) {
        // {n} becomes the Aussie's first name and {p} the player's profile name.
        return line.replace("{n}", first(n)).replace("{p}", p.getGameProfile().getName());
    }

    /** Facing them with line of sight — straight-on, not a passing glance. */
    private static boolean lookingAt(ServerPlayer p, NpcEntity n) {
        // Measured eye to eye, from 0.5 to 10 blocks. A dot product above 0.985 between the view
        // vector and the unit direction means within about 10 degrees of straight on, and line of
        // sight must also hold.
        Vec3 to = n.getEyePosition().subtract(p.getEyePosition());
        double len = to.length();
        if (len > 10 || len < 0.5) return false;
        return p.getViewVector(1).dot(to.scale(1 / len)) > 0.985 && p.hasLineOfSight(n);
    }

    static void onLogout(ServerPlayer p) {
        // Dropping the in-memory state keeps the map from growing with past players. A rejoining
        // player starts with fresh cooldowns, while met persists in Data.
        seen.remove(p.getUUID());
    }
}
