/*
 * Defender squads. Every 30 seconds form puts a village's defenders into squads of up to three
 * led by a Captain or Guard (a Guard, an Archer and a Cleric or Mage; else two Guards and an
 * Archer; else three Guards; 2 or 3 left over make one squad, a shift's only defender is a squad
 * of one), day and night shifts apart when SQUAD_SHIFTS is on, Watchtower lookouts left out.
 * Squads are kept per village id, and byMember maps each NPC id to its squad. Every second update
 * checks each squad: a member at or below retreat_below_percent (or retreat_early_percent with a
 * dangerous monster within 16 blocks) sends the whole squad sprinting into the nearest building,
 * where it rests, eats and is healed until everyone is at safe_percent (cleric_heals_to_percent
 * with a Cleric); a squad without a Cleric calls the nearest squad with one; a starving member
 * with no food sends the squad to Storage. While a squad retreats, runs for food or helps,
 * controls answers true and run drives its members' brains. On patrol the members walk with their
 * leader (escort) and the leader walks the squad's zone (patrolPoint). SquadAid.scan runs from
 * here every 10 ticks. describe gives /village squads its lines.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.settings.GuardSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Defenders team up in squads that patrol together, retreat together, eat together and help each other. */
public final class DefenderSquads {

    private DefenderSquads() {}

    /** What a squad is doing. Anything but PATROL takes its members' brains over. */
    private enum Mode { PATROL, RETREAT, FOOD, HELP }

    /** One squad; members.get(0) leads. */
    private static final class Squad {
        final UUID id = UUID.randomUUID();
        final UUID village;
        final boolean day;
        final List<UUID> members = new ArrayList<>();
        Mode mode = Mode.PATROL;
        /** The shelter, Storage door or helped squad's shelter the squad heads for. */
        BlockPos to;
        String place = "";
        long since;
        boolean arrived;
        /** The squad this one helps (HELP), or the squad helping this one (RETREAT). */
        Squad helping;
        Squad helper;
        final Set<UUID> fed = new HashSet<>();
        BlockPos zone;
        LivingEntity target;
        long targetAt;
        long noFoodTold = Long.MIN_VALUE;
        /** Each member's name while he lives: the host drops a dead villager's record before the squad notices. */
        final Map<UUID, String> names = new HashMap<>();

        Squad(UUID village, boolean day) {
            this.village = village;
            this.day = day;
        }

        UUID leader() {
            return members.isEmpty() ? null : members.get(0);
        }

        boolean alone() {
            return members.size() <= 1;
        }
    }

    /** One member's walk, for a retreat, a food run, help or the escort. */
    private static final class Walk {
        MoveActivity move;
        BlockPos target;
        long startedAt;
        long retryAt;
        boolean escort;
    }

    /** Village id -> its squads. */
    private static final Map<UUID, List<Squad>> squads = new HashMap<>();
    /** NPC id -> his squad. */
    private static final Map<UUID, Squad> byMember = new HashMap<>();
    /** NPC id -> his current squad walk. */
    private static final Map<UUID, Walk> walks = new HashMap<>();

    private static long ticks;

    /** The feature's switch. */
    public static boolean on() {
        return Config.on(Config.SQUADS_ON);
    }

    /** An int setting, or its default while the config isn't loaded yet. */
    static int cfg(ModConfigSpec.IntValue v, int def) {
        try {
            return v.get();
        } catch (IllegalStateException e) {
            return def;
        }
    }

    // ================================================================ the tick

    public static void tick(MinecraftServer server) {
        ticks++;
        if (!on()) {
            if (!squads.isEmpty()) {
                squads.clear();
                byMember.clear();
                walks.clear();
            }
            return;
        }
        boolean scan = ticks % 10 == 0;
        boolean second = ticks % 20 == 0;
        boolean form = ticks % 600 == 20;
        if (!scan) return;
        Set<UUID> live = new HashSet<>();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            live.add(mgr.getVillageId());
            if (mgr.getLevel() == null) continue;
            try {
                SquadAid.scan(mgr);
            } catch (RuntimeException | LinkageError e) {
                Log.throttled("Defender squads: the fight scan failed in " + VillageAudience.name(mgr) + " (" + e + ")");
            }
            if (!second) continue;
            try {
                if (form || !squads.containsKey(mgr.getVillageId())) form(mgr);
                update(mgr);
            } catch (RuntimeException | LinkageError e) {
                Log.throttled("Defender squads: a squad check failed in " + VillageAudience.name(mgr) + " (" + e + ")");
            }
        }
        // Villages that are gone take their squads with them.
        if (second) {
            for (Iterator<Map.Entry<UUID, List<Squad>>> it = squads.entrySet().iterator(); it.hasNext();) {
                Map.Entry<UUID, List<Squad>> e = it.next();
                if (live.contains(e.getKey())) continue;
                for (Squad s : e.getValue()) for (UUID id : s.members) { byMember.remove(id); walks.remove(id); }
                it.remove();
            }
        }
    }

    // ================================================================ forming

    private static boolean eligible(NpcEntity n, Set<UUID> lookouts) {
        return n != null && n.isAlive() && !n.isBaby() && n.getProfession() != null
                && squadJob(n.getProfession()) && !lookouts.contains(n.getNpcId());
    }

    /** The jobs a squad is made of: the host's defenders and Clerics. */
    private static boolean squadJob(Profession p) { return p.isDefender() || p == Profession.CLERIC; }

    /** Day shift: works days ("Working Nights" off); Clerics work nights with CLERIC_NIGHT_SHIFT. */
    private static boolean worksDays(NpcEntity n) {
        if (!Config.on(Config.SQUAD_SHIFTS)) return true;
        try {
            if (n.getProfession() == Profession.CLERIC) return !Config.on(Config.CLERIC_NIGHT_SHIFT);
            return !GuardSettings.of(n).patrolAtNightOnly();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    private static boolean melee(Profession p) {
        return p == Profession.GUARD || p == Profession.CAPTAIN;
    }

    /** Put the village's defenders into squads, keeping the squads that still hold. */
    static void form(VillageManager mgr) {
        UUID village = mgr.getVillageId();
        Set<UUID> lookouts;
        try {
            lookouts = WatchtowerLookouts.choose(mgr);
        } catch (RuntimeException | LinkageError e) {
            lookouts = Set.of();
        }
        List<Squad> list = squads.computeIfAbsent(village, k -> new ArrayList<>());
        Map<UUID, NpcEntity> ok = new LinkedHashMap<>();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (eligible(n, lookouts)) ok.put(m.npcId, n);
        }
        // Members no longer fit for their squad leave it; an unloaded member keeps his place.
        for (Iterator<Squad> it = list.iterator(); it.hasNext();) {
            Squad s = it.next();
            for (Iterator<UUID> mi = s.members.iterator(); mi.hasNext();) {
                UUID id = mi.next();
                if (fell(mgr, s, mi, id)) continue;
                VillagerModel m = mgr.getModel(id);
                NpcEntity n = m == null ? null : m.puppet();
                boolean keep = m != null && !lookouts.contains(id)
                        && (n == null || (ok.containsKey(id) && (s.mode != Mode.PATROL || worksDays(n) == s.day)));
                if (!keep) dropMember(mi, id);
            }
            if (s.members.isEmpty()) {
                dissolve(s);
                it.remove();
            }
        }
        for (boolean day : new boolean[] {true, false}) {
            List<NpcEntity> pool = new ArrayList<>();
            int shift = 0;
            for (NpcEntity n : ok.values()) {
                if (worksDays(n) != day) continue;
                shift++;
                if (!byMember.containsKey(n.getNpcId())) pool.add(n);
            }
            // A squad of one only stands while it is its shift's only defender.
            for (Iterator<Squad> it = list.iterator(); it.hasNext();) {
                Squad s = it.next();
                if (s.day != day || s.members.size() != 1 || shift <= 1 || s.mode != Mode.PATROL) continue;
                UUID only = s.members.get(0);
                byMember.remove(only);
                NpcEntity n = ok.get(only);
                if (n != null) pool.add(n);
                dissolve(s);
                it.remove();
            }
            // Guards and Captains first, Captains before Guards, so leaders come out first.
            pool.sort((a, b) -> rank(a.getProfession()) - rank(b.getProfession()));
            // Fill the shift's short squads.
            for (Squad s : list) {
                if (s.day != day || s.mode != Mode.PATROL) continue;
                while (s.members.size() < 3 && !pool.isEmpty() && shift > 1) {
                    NpcEntity n = pool.remove(pickFor(s, mgr, pool));
                    join(mgr, s, n);
                    speak(mgr, s, SquadLines.get(false, "joined", "{name}", name(n)));
                }
                captainTakes(mgr, s);
            }
            // New squads.
            List<List<NpcEntity>> made = new ArrayList<>();
            while (true) {
                List<NpcEntity> g = take(pool);
                if (g == null) break;
                made.add(g);
            }
            if (pool.size() >= 2 || (pool.size() == 1 && shift == 1)) {
                made.add(new ArrayList<>(pool.subList(0, Math.min(3, pool.size()))));
                pool.subList(0, Math.min(3, pool.size())).clear();
            }
            for (List<NpcEntity> g : made) {
                Squad s = new Squad(village, day);
                list.add(s);
                for (NpcEntity n : g) join(mgr, s, n);
                if (s.alone()) {
                    diary(g.get(0), "SQUAD the only defender on its shift: a squad of one");
                } else {
                    List<String> others = new ArrayList<>();
                    for (int i = 1; i < g.size(); i++) others.add(name(g.get(i)));
                    speak(mgr, s, SquadLines.get("formed", "{team}", String.join(" and ", others)));
                    FixLog.once("Defenders team up in squads");
                }
            }
        }
        zones(mgr, list);
    }

    private static int rank(Profession p) {
        if (p == Profession.CAPTAIN) return 0;
        if (p == Profession.GUARD) return 1;
        if (p == Profession.ARCHER) return 2;
        return 3;
    }

    /** The next squad from the pool: Guard, Archer and Cleric or Mage; else two Guards and an Archer; else three Guards. */
    private static List<NpcEntity> take(List<NpcEntity> pool) {
        NpcEntity m1 = null, m2 = null, m3 = null, archer = null, support = null;
        for (NpcEntity n : pool) {
            Profession p = n.getProfession();
            if (melee(p)) {
                if (m1 == null) m1 = n; else if (m2 == null) m2 = n; else if (m3 == null) m3 = n;
            } else if (p == Profession.ARCHER) {
                if (archer == null) archer = n;
            } else if (support == null) {
                support = n;
            }
        }
        List<NpcEntity> g;
        if (m1 != null && archer != null && support != null) g = List.of(m1, archer, support);
        else if (m2 != null && archer != null) g = List.of(m1, m2, archer);
        else if (m3 != null) g = List.of(m1, m2, m3);
        else return null;
        pool.removeAll(g);
        return new ArrayList<>(g);
    }

    /** The pool member a short squad needs most: a Cleric or Mage, then an Archer, then anyone. */
    private static int pickFor(Squad s, VillageManager mgr, List<NpcEntity> pool) {
        boolean hasArcher = false, hasSupport = false;
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            if (n == null) continue;
            if (n.getProfession() == Profession.ARCHER) hasArcher = true;
            else if (!melee(n.getProfession())) hasSupport = true;
        }
        for (int i = 0; i < pool.size(); i++) {
            Profession p = pool.get(i).getProfession();
            if (!hasSupport && (p == Profession.CLERIC || p == Profession.MAGE)) return i;
        }
        for (int i = 0; i < pool.size(); i++) if (!hasArcher && pool.get(i).getProfession() == Profession.ARCHER) return i;
        return 0;
    }

    private static void join(VillageManager mgr, Squad s, NpcEntity n) {
        Squad old = byMember.get(n.getNpcId());
        if (old != null && old != s) old.members.remove(n.getNpcId());
        s.members.add(n.getNpcId());
        byMember.put(n.getNpcId(), s);
        // The leader and the others hear the "formed" or "joined" line; a squad of one is told here.
        if (s.members.size() > 1) diary(n, "SQUAD joined " + name(puppet(mgr, s.leader())) + "'s squad");
    }

    /** A Captain in a squad not led by one takes it over. */
    private static void captainTakes(VillageManager mgr, Squad s) {
        NpcEntity lead = puppet(mgr, s.leader());
        if (lead == null || lead.getProfession() == Profession.CAPTAIN) return;
        for (int i = 1; i < s.members.size(); i++) {
            NpcEntity n = puppet(mgr, s.members.get(i));
            if (n != null && n.getProfession() == Profession.CAPTAIN) {
                s.members.remove(i);
                s.members.add(0, n.getNpcId());
                speak(mgr, s, SquadLines.get("captain_takes", "{team}", team(mgr, s)));
                return;
            }
        }
    }

    /** A member who has fallen leaves his squad, which says his name; when none is left, the squad that came to help it
     *  does, and goes back on patrol. False while he lives. */
    private static boolean fell(VillageManager mgr, Squad s, Iterator<UUID> mi, UUID id) {
        VillagerModel m = mgr.getModel(id);
        NpcEntity n = m == null ? null : m.puppet();
        if (n != null && n.isAlive()) s.names.put(id, name(n));
        if (m != null && (n == null || n.isAlive())) return false;
        dropMember(mi, id);
        String lost = n != null ? name(n) : m != null ? m.name() : s.names.getOrDefault(id, "one of us");
        if (!s.members.isEmpty()) {
            speak(mgr, s, SquadLines.get(s.alone(), s.helping != null ? "lost_helper" : "lost", "{lost}", lost));
        } else if (s.helper != null) {
            speak(mgr, s.helper, SquadLines.get(s.helper.alone(), "lost_helper", "{lost}", lost));
            backOnPatrol(s.helper);
        }
        return true;
    }

    /** The member the iterator is at leaves his squad, and his place and walk are forgotten. */
    private static void dropMember(Iterator<UUID> mi, UUID id) {
        mi.remove();
        byMember.remove(id);
        walks.remove(id);
    }

    private static void dissolve(Squad s) {
        if (s.helper != null) s.helper.helping = null;
        if (s.helping != null) s.helping.helper = null;
        for (UUID id : s.members) if (byMember.get(id) == s) byMember.remove(id);
    }

    /** Each patrolling squad gets a part of the village: the corners of the town with 4 or more, the rest in between. */
    private static void zones(VillageManager mgr, List<Squad> list) {
        BlockPos bell = mgr.getBellPos();
        if (bell == null) return;
        int minX = bell.getX(), maxX = bell.getX(), minZ = bell.getZ(), maxZ = bell.getZ();
        for (Building b : mgr.getBuildings()) {
            BlockPos d = b.isValid() ? b.getDoorPos() : null;
            if (d == null) continue;
            minX = Math.min(minX, d.getX()); maxX = Math.max(maxX, d.getX());
            minZ = Math.min(minZ, d.getZ()); maxZ = Math.max(maxZ, d.getZ());
        }
        List<Squad> walking = new ArrayList<>();
        for (Squad s : list) if (!s.alone()) walking.add(s); else s.zone = null;
        int n = walking.size();
        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        int rx = Math.max(4, (maxX - minX) / 2), rz = Math.max(4, (maxZ - minZ) / 2);
        for (int i = 0; i < n; i++) {
            BlockPos z;
            if (n >= 4 && i < 4) {
                // The corners, a little inside the outermost doors.
                int sx = (i & 1) == 0 ? -1 : 1, sz = (i & 2) == 0 ? -1 : 1;
                z = new BlockPos(cx + sx * rx * 3 / 4, bell.getY(), cz + sz * rz * 3 / 4);
            } else {
                int k = n >= 4 ? i - 4 : i, of = n >= 4 ? n - 4 : n;
                // One squad stays central; two or more stand apart from each other around it.
                double a = of <= 1 ? 0 : 2 * Math.PI * k / of;
                double r = of <= 1 ? 0 : 0.35;
                z = new BlockPos(cx + (int) Math.round(Math.cos(a) * rx * r), bell.getY(), cz + (int) Math.round(Math.sin(a) * rz * r));
            }
            walking.get(i).zone = z;
        }
    }

    // ================================================================ the second-by-second check

    private static float pct(NpcEntity n) {
        return n.getMaxHealth() <= 0 ? 100f : n.getHealth() * 100f / n.getMaxHealth();
    }

    private static void update(VillageManager mgr) {
        List<Squad> list = squads.get(mgr.getVillageId());
        if (list == null) return;
        ServerLevel level = mgr.getLevel();
        long now = level.getGameTime();
        for (Iterator<Squad> it = list.iterator(); it.hasNext();) {
            Squad s = it.next();
            // The fallen leave the squad.
            for (Iterator<UUID> mi = s.members.iterator(); mi.hasNext();) fell(mgr, s, mi, mi.next());
            if (s.members.isEmpty()) {
                dissolve(s);
                it.remove();
                continue;
            }
            switch (s.mode) {
                case PATROL -> patrolCheck(mgr, s, list, now);
                case RETREAT -> retreatCheck(mgr, s, list, now);
                case FOOD -> foodCheck(mgr, s, now);
                case HELP -> helpCheck(mgr, s, now);
            }
        }
    }

    private static void patrolCheck(VillageManager mgr, Squad s, List<Squad> list, long now) {
        int at = cfg(Config.SQUAD_RETREAT_AT, 25);
        int early = Math.min(cfg(Config.SQUAD_RETREAT_EARLY_AT, 45), cfg(Config.SQUAD_SAFE_AT, 50) - 5);
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            if (n == null) continue;
            float p = pct(n);
            if (p <= at || (early > at && p <= early && danger(n))) {
                startRetreat(mgr, s, list, n, now);
                return;
            }
        }
        if (!Config.on(Config.SQUAD_FOOD_ON)) return;
        // Storage was found bare: the squad fights hungry for a while before it looks again.
        if (s.noFoodTold != Long.MIN_VALUE && now - s.noFoodTold < 2400L && now >= s.noFoodTold) return;
        int foodAt = cfg(Config.SQUAD_FOOD_AT, 20);
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            VillagerModel m = mgr.getModel(id);
            if (n == null || m == null || m.brain() == null) continue;
            if (m.brain().needs().hunger > foodAt || FoodRules.hasEdible(mgr, n)) continue;
            StorageBuilding room = nearestStorage(mgr, n.blockPosition());
            if (room == null) {
                if (s.noFoodTold == Long.MIN_VALUE || now - s.noFoodTold >= 2400L) {
                    s.noFoodTold = now;
                    speak(mgr, s, SquadLines.get(s.alone(), "no_food", "{hurt}", name(n)));
                }
                return;
            }
            s.mode = Mode.FOOD;
            s.to = room.getDoorPos();
            s.place = room.getDisplayName();
            s.since = now;
            s.arrived = false;
            s.fed.clear();
            speak(mgr, s, s.leader().equals(id)
                    ? SquadLines.get(s.alone(), "food_self", "{place}", s.place)
                    : SquadLines.get(s.alone(), "food_other", "{hurt}", name(n), "{place}", s.place));
            FixLog.once("Squads run to Storage together when a member is starving");
            return;
        }
    }

    /** A monster squads retreat early from is within 16 blocks. */
    private static boolean danger(NpcEntity n) {
        List<? extends String> from;
        try {
            from = Config.SQUAD_RETREAT_EARLY_FROM.get();
        } catch (IllegalStateException e) {
            from = List.of("minecraft:vindicator");
        }
        if (from.isEmpty() || !(n.level() instanceof ServerLevel level)) return false;
        final List<? extends String> ids = from;
        return !level.getEntitiesOfClass(Mob.class, n.getBoundingBox().inflate(16.0),
                m -> m.isAlive() && ids.contains(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString())).isEmpty();
    }

    private static void startRetreat(VillageManager mgr, Squad s, List<Squad> list, NpcEntity hurt, long now) {
        NpcEntity lead = puppet(mgr, s.leader());
        Building b = nearestShelter(mgr, (lead != null ? lead : hurt).blockPosition());
        if (b == null) return;
        s.mode = Mode.RETREAT;
        s.to = b.getDoorPos();
        s.place = b.getDisplayName();
        s.since = now;
        s.arrived = false;
        for (UUID id : s.members) walks.remove(id);
        String line = hurt.getNpcId().equals(s.leader()) || s.alone()
                ? SquadLines.get(s.alone(), "retreat_self", "{place}", s.place)
                : SquadLines.get(s.alone(), "retreat_other", "{hurt}", name(hurt), "{place}", s.place);
        speak(mgr, s, line);
        chat(mgr, s, line);
        FixLog.once("Squads retreat together when one of them is badly hurt");
        // No Cleric of its own: the nearest patrolling squad with one comes over.
        if (!hasCleric(mgr, s) && s.helper == null) {
            Squad best = null;
            double bd = Double.MAX_VALUE;
            for (Squad o : list) {
                if (o == s || o.mode != Mode.PATROL || !hasCleric(mgr, o)) continue;
                NpcEntity ol = puppet(mgr, o.leader());
                if (ol == null) continue;
                double d = ol.blockPosition().distSqr(s.to);
                if (d < bd) { bd = d; best = o; }
            }
            if (best != null) {
                best.mode = Mode.HELP;
                best.to = s.to;
                best.place = s.place;
                best.since = now;
                best.arrived = false;
                best.helping = s;
                s.helper = best;
                for (UUID id : best.members) walks.remove(id);
                speak(mgr, best, SquadLines.get(best.alone(), "help", "{lead}", lead == null ? "the" : name(lead), "{place}", s.place));
            } else {
                speak(mgr, s, SquadLines.get(s.alone(), "no_healer"));
            }
        }
    }

    private static void retreatCheck(VillageManager mgr, Squad s, List<Squad> list, long now) {
        boolean cleric = hasCleric(mgr, s) || (s.helper != null && s.helper.arrived);
        if (!s.arrived) {
            NpcEntity lead = puppet(mgr, s.leader());
            if (lead != null && lead.blockPosition().distSqr(s.to) <= 9.0) {
                s.arrived = true;
                speak(mgr, s, SquadLines.get(s.alone(), hasCleric(mgr, s) ? "inside_cleric"
                        : s.helper != null ? "inside_waiting" : "inside_alone"));
            }
        }
        int safe = cleric ? Math.max(cfg(Config.SQUAD_CLERIC_TO, 75), cfg(Config.SQUAD_SAFE_AT, 50)) : cfg(Config.SQUAD_SAFE_AT, 50);
        boolean well = true;
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            if (n != null && pct(n) < safe) { well = false; break; }
        }
        // Five minutes at most: a squad that can't heal still goes back out.
        if (!well && now - s.since < 6000L && now >= s.since) return;
        String line = SquadLines.get(s.alone(), "recovered");
        speak(mgr, s, line);
        chat(mgr, s, line);
        backOnPatrol(s);
    }

    private static void foodCheck(VillageManager mgr, Squad s, long now) {
        int foodAt = cfg(Config.SQUAD_FOOD_AT, 20);
        boolean done = true;
        for (UUID id : s.members) {
            VillagerModel m = mgr.getModel(id);
            NpcEntity n = m == null ? null : m.puppet();
            if (n == null || m.brain() == null) continue;
            if (!s.fed.contains(id) && m.brain().needs().hunger <= foodAt) { done = false; break; }
        }
        if (!done && now - s.since < 2400L && now >= s.since) return;
        if (s.noFoodTold < s.since) speak(mgr, s, SquadLines.get(s.alone(), "food_done"));
        backOnPatrol(s);
    }

    private static void helpCheck(VillageManager mgr, Squad s, long now) {
        Squad h = s.helping;
        if (!s.arrived) {
            NpcEntity lead = puppet(mgr, s.leader());
            if (lead != null && s.to != null && lead.blockPosition().distSqr(s.to) <= 16.0) s.arrived = true;
        }
        if (h != null && h.mode == Mode.RETREAT && byMember.containsValue(h) && now - s.since < 6000L) return;
        NpcEntity lead = h == null ? null : puppet(mgr, h.leader());
        speak(mgr, s, SquadLines.get(s.alone(), "helper_done", "{lead}", lead == null ? "Their" : name(lead)));
        if (h != null) h.helper = null;
        s.helping = null;
        backOnPatrol(s);
    }

    private static void backOnPatrol(Squad s) {
        s.mode = Mode.PATROL;
        s.to = null;
        s.arrived = false;
        s.fed.clear();
        s.helper = null;
        for (UUID id : s.members) walks.remove(id);
    }

    private static boolean hasCleric(VillageManager mgr, Squad s) {
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            if (n != null && n.getProfession() == Profession.CLERIC) return true;
        }
        return false;
    }

    private static Building nearestShelter(VillageManager mgr, BlockPos from) {
        Building best = null;
        double bd = Double.MAX_VALUE;
        for (Building b : mgr.getBuildings()) {
            if (!b.isValid() || b.getDoorPos() == null) continue;
            double d = b.getDoorPos().distSqr(from);
            if (d < bd) { bd = d; best = b; }
        }
        return best;
    }

    private static StorageBuilding nearestStorage(VillageManager mgr, BlockPos from) {
        StorageBuilding best = null;
        double bd = Double.MAX_VALUE;
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof StorageBuilding s) || !s.isValid() || s.getDoorPos() == null) continue;
            double d = s.getDoorPos().distSqr(from);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    // ================================================================ driving the brain

    /** Does a squad drive this villager's brain (retreat, food run or help)? */
    public static boolean controls(UUID npcId) {
        Squad s = npcId == null ? null : byMember.get(npcId);
        return s != null && s.mode != Mode.PATROL && on();
    }

    /** Is this defender taken up by his squad (hiding, running for food or helping)? */
    public static boolean busy(NpcEntity npc) {
        return npc != null && controls(npc.getNpcId());
    }

    /** One brain tick of a squad-controlled member: true when the squad took the tick. */
    public static boolean run(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        Squad s = byMember.get(npc.getNpcId());
        if (s == null || s.mode == Mode.PATROL || s.to == null) return false;
        try {
            long now = ctx.level().getGameTime();
            double away = npc.blockPosition().distSqr(s.to);
            if (away > 9.0) {
                // Sprint to the shelter or the squad in need; walk to Storage.
                if (s.mode != Mode.FOOD && away > 64.0 && !npc.hasEffect(MobEffects.MOVEMENT_SPEED)) {
                    npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true));
                }
                return walkTo(ctx, s.to, false, now);
            }
            stopWalk(ctx);
            // There: a Cleric goes about its healing, a member eating finishes the meal.
            if (npc.getProfession() == Profession.CLERIC && s.mode != Mode.FOOD) return false;
            if (ctx.brain().currentActivity() instanceof EatActivity) return false;
            if (s.mode == Mode.FOOD && !s.fed.contains(npc.getNpcId())) {
                s.fed.add(npc.getNpcId());
                StorageBuilding room = nearestStorage(ctx.mgr(), s.to);
                int got = room == null ? 0 : FoodRules.takeMeal(ctx, room);
                if (got > 0) {
                    diary(npc, "SQUAD food run: took " + got + " food at " + s.place);
                } else {
                    s.noFoodTold = now;
                    speak(ctx.mgr(), s, SquadLines.get(s.alone(), "no_food", "{hurt}", name(npc)));
                }
            }
            float want = (float) eatTo();
            if (ctx.brain().needs().hunger < want && FoodRules.hasEdible(ctx.mgr(), npc)) {
                ctx.brain().forceActivity(new EatActivity());
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Defender squads: a squad walk failed (" + e + ")");
            return false;
        }
    }

    /** On patrol, a member out of his leader's reach walks over to him; false when there is nothing to do. */
    public static boolean escort(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        Squad s = byMember.get(npc.getNpcId());
        if (!on() || s == null || s.mode != Mode.PATROL || s.alone() || npc.getNpcId().equals(s.leader())) {
            stopEscort(ctx);
            return false;
        }
        try {
            NpcEntity lead = puppet(ctx.mgr(), s.leader());
            boolean onDuty = !Config.on(Config.SQUAD_SHIFTS) || s.day != ctx.level().isNight();
            if (lead == null || !lead.isAlive() || lead.isSleeping() || lead.level() != npc.level() || !onDuty
                    || npc.getTarget() != null || npc.isSleeping() || SquadAid.needed(ctx)) {
                stopEscort(ctx);
                return false;
            }
            double d = npc.distanceToSqr(lead);
            Walk w = walks.get(npc.getNpcId());
            boolean walking = w != null && w.escort;
            // Start at 8 blocks, stop at 4, so the walk doesn't flicker.
            if (d <= 16.0 || (!walking && d <= 64.0)) {
                stopEscort(ctx);
                return false;
            }
            FixLog.once("Squad members walk with their leader on patrol");
            return walkTo(ctx, lead.blockPosition(), true, ctx.level().getGameTime());
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Defender squads: the escort failed (" + e + ")");
            return false;
        }
    }

    /** Is this member walking over to his squad leader? */
    public static boolean escorting(NpcEntity npc) {
        if (npc == null) return false;
        Walk w = walks.get(npc.getNpcId());
        return w != null && w.escort && w.move != null;
    }

    /** Drops the member's open walk so the next tick paths afresh. */
    public static void walkAgain(UUID npcId) {
        Walk w = walks.get(npcId);
        if (w != null) w.move = null;
    }

    /** Stops and forgets the member's squad walk. */
    public static void cancel(Activity.Context ctx) {
        stopWalk(ctx);
    }

    private static boolean walkTo(Activity.Context ctx, BlockPos to, boolean escort, long now) {
        Walk w = walks.computeIfAbsent(ctx.npc().getNpcId(), k -> new Walk());
        if (w.escort != escort && w.move != null) {
            try { w.move.stop(ctx); } catch (RuntimeException ignored) {}
            w.move = null;
        }
        w.escort = escort;
        // Re-aim once the goal moved more than 3 blocks and the walk ran 15 ticks.
        if (w.move != null && w.target != null && w.target.distSqr(to) > 9.0 && now - w.startedAt >= 15) {
            try { w.move.stop(ctx); } catch (RuntimeException ignored) {}
            w.move = null;
        }
        if (now < w.retryAt) return true;
        if (w.move == null) {
            w.move = new MoveActivity(to, 0.72f);
            w.target = to;
            w.startedAt = now;
        }
        Activity.Status st = w.move.tickOuter(ctx);
        if (st != Activity.Status.RUNNING) {
            w.move.stop(ctx);
            w.move = null;
            if (st == Activity.Status.FAILED) w.retryAt = now + 40;
        }
        return true;
    }

    private static void stopWalk(Activity.Context ctx) {
        Walk w = walks.remove(ctx.npc().getNpcId());
        if (w != null && w.move != null) {
            try { w.move.stop(ctx); } catch (RuntimeException ignored) {}
        }
    }

    private static void stopEscort(Activity.Context ctx) {
        Walk w = walks.get(ctx.npc().getNpcId());
        if (w != null && w.escort) stopWalk(ctx);
    }

    /** A defender going to help drops his squad's food run. */
    public static void dropFoodRun(VillageManager mgr, NpcEntity npc, long now) {
        Squad s = npc == null ? null : byMember.get(npc.getNpcId());
        if (s == null || s.mode != Mode.FOOD) return;
        backOnPatrol(s);
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            if (n != null) diary(n, "SQUAD food run called off: a defender needs help");
        }
    }

    // ================================================================ patrols

    /** The squad's patrol point: its zone for the leader, the leader for the others; null without one. */
    public static BlockPos patrolPoint(Activity.Context ctx) {
        if (!on() || !Config.on(Config.SQUAD_PATROLS)) return null;
        Squad s = byMember.get(ctx.npc().getNpcId());
        if (s == null || s.mode != Mode.PATROL || s.alone()) return null;
        if (!ctx.npc().getNpcId().equals(s.leader())) {
            NpcEntity lead = puppet(ctx.mgr(), s.leader());
            if (lead != null && lead.isAlive() && lead.level() == ctx.npc().level()) return lead.blockPosition();
        }
        if (s.zone == null) return null;
        // Wander a little around the zone's middle.
        var r = ctx.npc().getRandom();
        return s.zone.offset(r.nextInt(13) - 6, 0, r.nextInt(13) - 6);
    }

    /** Does this guard lead a squad that patrols its own zone (and so skips the guard post rotation)? */
    public static boolean patrolsZone(Activity.Context ctx) {
        if (!on() || !Config.on(Config.SQUAD_PATROLS)) return false;
        Squad s = byMember.get(ctx.npc().getNpcId());
        return s != null && s.mode == Mode.PATROL && !s.alone() && s.zone != null
                && ctx.npc().getNpcId().equals(s.leader());
    }

    /** Is this villager on his squad's own patrol (so he doesn't drift off toward his post)? */
    public static boolean ownPatrol(UUID npcId) {
        if (!on() || !Config.on(Config.SQUAD_PATROLS)) return false;
        Squad s = npcId == null ? null : byMember.get(npcId);
        return s != null && s.mode == Mode.PATROL && !s.alone();
    }

    /** Is this a day-shift Guard or Captain (who drills at the Barracks after his shift)? */
    public static boolean dayShift(NpcEntity npc) {
        if (npc == null || !Config.on(Config.SQUAD_SHIFTS)) return false;
        if (!melee(npc.getProfession())) return false;
        return worksDays(npc);
    }

    // ================================================================ targets and clerics

    /** Record the target a member fights, as his squad's shared target. */
    public static void noteTarget(NpcEntity npc, LivingEntity target, long now) {
        Squad s = npc == null || target == null ? null : byMember.get(npc.getNpcId());
        if (s == null) return;
        s.target = target;
        s.targetAt = now;
    }

    /** The target a squadmate noted in the last 5 seconds, or null. */
    public static LivingEntity sharedTarget(NpcEntity npc, long now) {
        Squad s = npc == null ? null : byMember.get(npc.getNpcId());
        if (s == null || s.alone() || s.mode != Mode.PATROL || s.target == null) return null;
        if (now < s.targetAt || now - s.targetAt > 100L) return null;
        LivingEntity t = s.target;
        if (!t.isAlive() || t.isRemoved() || t.level() != npc.level()) {
            s.target = null;
            return null;
        }
        return t;
    }

    /** Whom a squad's Cleric stays near: his squad's leader (the helped squad's, when helping), or null. */
    public static NpcEntity clericAnchor(VillageManager mgr, NpcEntity cleric) {
        if (mgr == null || cleric == null) return null;
        Squad s = byMember.get(cleric.getNpcId());
        if (s == null) return null;
        if (s.mode == Mode.HELP && s.helping != null) {
            NpcEntity l = puppet(mgr, s.helping.leader());
            if (l != null && l.isAlive()) return l;
        }
        for (UUID id : s.members) {
            if (id.equals(cleric.getNpcId())) continue;
            NpcEntity n = puppet(mgr, id);
            if (n != null && n.isAlive()) return n;
        }
        return null;
    }

    // ================================================================ membership

    /** The squad id of this villager, or null. */
    public static UUID squadOf(UUID npcId) {
        Squad s = npcId == null ? null : byMember.get(npcId);
        return s == null ? null : s.id;
    }

    /** How much taking this villager out would cost his squad: 0 in none, 1 in a squad of three,
     *  2 of two, 3 alone; -1 when his squad is busy and he can't be taken out. */
    public static int place(UUID npcId) {
        Squad s = npcId == null ? null : byMember.get(npcId);
        if (s == null) return 0;
        if (s.mode != Mode.PATROL) return -1;
        return Math.max(1, 4 - s.members.size());
    }

    /** Take this villager out of his squad (e.g. a Watchtower lookout). */
    public static void leave(UUID npcId) {
        Squad s = npcId == null ? null : byMember.remove(npcId);
        walks.remove(npcId);
        if (s == null) return;
        s.members.remove(npcId);
        if (s.members.isEmpty()) {
            dissolve(s);
            List<Squad> list = squads.get(s.village);
            if (list != null) list.remove(s);
        }
    }

    /** The loaded entity of this village's villager, or null. */
    public static NpcEntity puppet(VillageManager mgr, UUID npcId) {
        if (mgr == null || npcId == null) return null;
        VillagerModel m = mgr.getModel(npcId);
        return m == null ? null : m.puppet();
    }

    /** A line in the villager's diary. */
    public static void diary(NpcEntity npc, String line) {
        if (npc == null) return;
        try {
            VillagerVillageLink link = npc.getVillageLink();
            VillageManager mgr = link == null || npc.getServer() == null ? null
                    : VillageManagerRegistry.get(npc.getServer()).get(link.villageId());
            VillagerModel m = mgr == null ? null : mgr.getModel(npc.getNpcId());
            String ts = npc.level() instanceof ServerLevel sl ? VillagerDiary.ts(sl) + " " : "";
            if (m != null && m.brain() != null) m.brain().diary().log(ts + line);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    // ================================================================ /village squads

    /** Lines for /village squads: "#" shift headers, one line per squad, then who is in none. */
    public static List<String> describe(VillageManager mgr) {
        List<String> out = new ArrayList<>();
        if (mgr == null || !on()) return out;
        try {
            if (!squads.containsKey(mgr.getVillageId()) && mgr.getLevel() != null) form(mgr);
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Defender squads: couldn't form squads for /village squads (" + e + ")");
        }
        List<Squad> list = squads.getOrDefault(mgr.getVillageId(), List.of());
        boolean shifts = Config.on(Config.SQUAD_SHIFTS);
        for (boolean day : shifts ? new boolean[] {true, false} : new boolean[] {true}) {
            if (shifts) out.add("#" + (day ? "Day shift" : "Night shift"));
            for (Squad s : list) {
                if (shifts && s.day != day) continue;
                List<String> who = new ArrayList<>();
                for (UUID id : s.members) {
                    VillagerModel m = mgr.getModel(id);
                    NpcEntity n = m == null ? null : m.puppet();
                    String nm = n != null ? name(n) : m != null ? m.name() : "?";
                    who.add(nm + (n != null && n.getProfession() != null ? " (" + n.getProfession().shownName() + ")" : ""));
                }
                String what = switch (s.mode) {
                    case RETREAT -> "retreating to " + s.place;
                    case FOOD -> "food run to " + s.place;
                    case HELP -> "helping a squad at " + s.place;
                    case PATROL -> s.zone != null ? "patrolling around " + s.zone.getX() + ", " + s.zone.getZ()
                            : s.alone() ? "on its own" : "on duty";
                };
                out.add(String.join(", ", who) + " - " + what);
            }
        }
        List<String> none = new ArrayList<>();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.getProfession() == null || !squadJob(n.getProfession())) continue;
            if (byMember.containsKey(m.npcId)) continue;
            none.add(name(n) + (WatchtowerLookouts.is(mgr, m.npcId) ? " (Watchtower lookout)" : n.isBaby() ? " (too young)" : ""));
        }
        if (!none.isEmpty()) out.add("Not in a squad: " + String.join(", ", none));
        return out;
    }

    // ================================================================ speech

    private static String name(NpcEntity n) {
        return n == null ? "?" : n.getName().getString();
    }

    private static String team(VillageManager mgr, Squad s) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < s.members.size(); i++) names.add(name(puppet(mgr, s.members.get(i))));
        return String.join(" and ", names);
    }

    /** The leader says the line: it goes in every member's diary. */
    private static void speak(VillageManager mgr, Squad s, String line) {
        if (line == null || line.isEmpty()) return;
        NpcEntity lead = puppet(mgr, s.leader());
        String who = lead == null ? "The squad" : name(lead);
        for (UUID id : s.members) {
            NpcEntity n = puppet(mgr, id);
            if (n != null) diary(n, "SQUAD " + who + ": \"" + line + "\"");
        }
    }

    /** Tell the village's players (retreats and recoveries only). */
    private static void chat(VillageManager mgr, Squad s, String line) {
        if (!Config.on(Config.SQUAD_CHAT) || mgr.getLevel() == null) return;
        NpcEntity lead = puppet(mgr, s.leader());
        VillageAudience.routine(mgr.getLevel().getServer(), mgr,
                Component.literal("[" + (lead == null ? "Squad" : name(lead)) + "] " + line).withStyle(ChatFormatting.GOLD));
    }

    private static double eatTo() {
        try {
            return Config.EAT_TO.get();
        } catch (IllegalStateException e) {
            return 60.0;
        }
    }
}
