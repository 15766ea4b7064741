/*
 * Decides which Archer keeps watch at each usable Watchtower of a village, and answers whether a
 * villager is a lookout or may watch a given tower. choose rebuilds the posts on each call: it
 * collects the usable towers, drops posts that no longer hold, then fills vacant towers with the
 * best-scoring fit Archer, taking him out of his squad through DefenderSquads. The static posts
 * and goodAt maps are shared by all villages, and clear empties both. mayWatch and is only read
 * posts, so they reflect the last choose call.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.WatchtowerBuilding;
import com.alex.test.village.villagers.archer.ArcherBowUtils;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.settings.GuardSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reserves one Archer per usable Watchtower of a village as its lookout. A lookout keeps watch at
 * his tower and is taken out of the defender squads ({@link DefenderSquads#leave}). When a
 * watchtower can no longer be used, its post is forgotten.
 */
public final class WatchtowerLookouts {

    /** Village UUID -> watchtower frame id -> the Archer keeping watch there. */
    private static final Map<UUID, Map<UUID, UUID>> posts = new HashMap<>();
    /** Watchtower frame id -> the game time it was last seen valid and high enough. */
    private static final Map<UUID, Long> goodAt = new HashMap<>();
    /** How long a watchtower that stopped being valid or high enough keeps its post. */
    private static final long BROKEN_TICKS = 6_000L;

    private WatchtowerLookouts() {}

    /**
     * Reserve one Archer per usable Watchtower and return the set that must not also stand in a
     * defender squad.
     */
    static Set<UUID> choose(VillageManager mgr) {
        UUID village = mgr.getVillageId();
        // When the feature is off or there is no level, the village's posts are dropped and an
        // empty set is returned, so is reports nobody and mayWatch lets anyone watch.
        if (!Config.on(Config.SQUAD_LOOKOUTS) || mgr.getLevel() == null) {
            posts.remove(village);
            return Set.of();
        }
        long now = mgr.getLevel().getGameTime();

        // The towers this village can use right now.
        Map<UUID, WatchtowerBuilding> towers = new HashMap<>();
        for (Building b : mgr.getBuildings()) {
            if (b instanceof WatchtowerBuilding t) {
                t.remeasureIfIncomplete(mgr.getLevel());
                // A valid, high-enough tower refreshes its time. Any other tower stays usable only
                // while at most BROKEN_TICKS have passed: last seen good at 1000, it still counts
                // at 7000 and is dropped at 7001. A tower never seen good, or a stored time later
                // than now, also drops it.
                Long last = goodAt.get(t.getItemFrameId());
                // A tower that stops being valid or high enough keeps its post for a grace period.
                if (t.isValid() && t.isHighEnough()) goodAt.put(t.getItemFrameId(), now);
                else if (last == null || now - last > BROKEN_TICKS || now < last) continue;
                towers.put(t.getItemFrameId(), t);
            }
        }

        // mine is the live map held in posts, so removals and additions below persist.
        Map<UUID, UUID> mine = posts.computeIfAbsent(village, k -> new HashMap<>());
        // A post is void when its watchtower is gone, its Archer is gone, or he is no longer fit.
        for (Iterator<Map.Entry<UUID, UUID>> it = mine.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, UUID> e = it.next();
            NpcEntity npc = DefenderSquads.puppet(mgr, e.getValue());
            // A villager with no model voids his post, as does a loaded puppet that is no longer
            // fit. A model whose puppet is not loaded (npc null) keeps the post, because fitness
            // can only be checked on a loaded puppet.
            boolean gone = mgr.getModel(e.getValue()) == null
                    || (npc != null && !fit(npc));
            if (gone || !towers.containsKey(e.getKey())) {
                it.remove();
                if (npc != null && npc.isAlive())
                    DefenderSquads.diary(npc, "LOOKOUT no longer keeps watch at the Watchtower");
            }
        }

        // Towers are visited in HashMap order, so which vacant tower picks first is not fixed. An
        // Archer put into mine here is skipped by containsValue for later towers, so one Archer
        // never holds two posts.
        for (Map.Entry<UUID, WatchtowerBuilding> t : towers.entrySet()) {
            if (mine.containsKey(t.getKey())) continue;
            // Pick the fit Archer with the lowest score who is not already keeping watch elsewhere.
            NpcEntity best = null;
            double bestScore = Double.MAX_VALUE;
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity n = m.puppet();
                if (n == null || !fit(n) || mine.containsValue(m.npcId)) continue;
                // A negative squad place keeps the villager out of the running.
                int from = DefenderSquads.place(m.npcId);
                if (from < 0) continue;
                // Squad place weighs most, then Archers that patrol only at night are preferred,
                // then distance to the tower, capped so it only breaks ties.
                double score = from * 1000
                        + (GuardSettings.of(n).patrolAtNightOnly() ? 0 : 500)
                        + Math.min(400, Math.sqrt(n.blockPosition().distSqr(t.getValue().getItemFramePos())));
                // The other two terms add at most 900, so a lower squad place always wins. Place 0
                // with day patrol 30 blocks away scores 0+500+30=530 and beats place 1,
                // night-only, at the tower, which scores 1000+0+0=1000. On a tie the villager
                // found first is kept.
                if (score < bestScore) {
                    bestScore = score;
                    best = n;
                }
            }
            // With no fit candidate the tower stays vacant and is tried again on the next call.
            if (best == null) continue;
            mine.put(t.getKey(), best.getNpcId());
            DefenderSquads.leave(best.getNpcId());
            DefenderSquads.diary(best, "LOOKOUT keeps watch at the Watchtower at "
                    + t.getValue().getItemFramePos().toShortString() + " instead of joining a squad");
            Log.info(best.getName().getString() + " keeps watch at the Watchtower at "
                    + t.getValue().getItemFramePos().toShortString() + " in " + VillageAudience.inName(mgr));
            FixLog.once("One Archer per Watchtower stays out of the squads to keep watch");
        }
        // Removing an empty map makes posts.get return null, so mayWatch then allows every
        // villager.
        if (mine.isEmpty()) posts.remove(village);
        // A copy, so callers cannot change the stored posts through the result.
        return new HashSet<>(mine.values());
    }

    /** May this puppet keep watch: a living adult Archer with tower watch enabled. */
    private static boolean fit(NpcEntity n) {
        // Used both to void existing posts and to filter candidates, so an Archer who loses
        // tower_watch loses his post on the next choose.
        return n.isAlive() && !n.isBaby()
                && n.getProfession() == Profession.ARCHER
                && ArcherBowUtils.setting(n, "tower_watch");
    }

    /** May this villager keep watch at this Watchtower (only its own lookout may, if posts exist)? */
    public static boolean mayWatch(Activity.Context ctx, WatchtowerBuilding tower) {
        Map<UUID, UUID> mine = posts.get(ctx.mgr().getVillageId());
        // Once the village has posts, a tower with no lookout gives null from mine.get and equals
        // fails, so nobody may watch there.
        return mine == null || ctx.model().npcId.equals(mine.get(tower.getItemFrameId()));
    }

    /** Is this Archer keeping watch at a Watchtower (and so excluded from a squad)? */
    static boolean is(VillageManager mgr, UUID villager) {
        Map<UUID, UUID> mine = posts.get(mgr.getVillageId());
        return mine != null && mine.containsValue(villager);
    }

    static void clear() {
        // Clearing goodAt too means every tower must be seen good again before it counts.
        posts.clear();
        goodAt.clear();
    }
}
