/*
 * Once a minute, while the feature is on, each village's villagers without an assigned bed are
 * offered one, with at most PER_SWEEP given per village per sweep. For each such villager,
 * requestBedFor is tried first; if no bed ends up assigned, the nearest free bed from
 * Births.freeHouseBeds that belongs to a valid house is given through assignBedByPlayer. lastGiven
 * remembers each bed handed out, so a villager found bedless again on the next sweep marks that
 * bed in skipUntil, keeping it back for 36000 ticks. Both maps are shared by all villages.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.HouseBuilding;
import com.alex.test.village.villagers.core.Profession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Give a ZenteTra villager with no bed a real one.
 *
 * <p>A slow sweep finds villagers without a bed and first asks ZenteTra's own bed search
 * ({@code VillageManager.requestBedFor}); if that finds nothing, the nearest free house bed is
 * assigned through {@code assignBedByPlayer}. Nothing is placed or moved.
 */
public final class BedFinder {
    private static int ticks;

    /** The assignment worked but ZenteTra didn't keep it: the bed, held off until this (game tick). */
    private static final Map<BlockPos, Long> skipUntil = new HashMap<>();
    /** Who we last gave which bed, so an assignment that didn't stick is noticed the next sweep. */
    private static final Map<UUID, BlockPos> lastGiven = new HashMap<>();

    private BedFinder() {}

    /** Once a minute is plenty. */
    private static final int FREQ = 1200;

    /** And only a few beds given per sweep. */
    private static final int PER_SWEEP = 3;

    static void tick(MinecraftServer server) {
        // The counter runs whether or not the feature is on, so switching it on waits at most one
        // more minute.
        if (++ticks < FREQ) return;
        ticks = 0;
        if (!Config.on(Config.FREE_BEDS_ON)) return;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            if (!(mgr.getLevel() instanceof ServerLevel level)) continue;
            try {
                village(level, mgr);
            } catch (RuntimeException | LinkageError e) {
                Log.info("Free beds skipped a village: " + e);
            }
        }
    }

    private static void village(ServerLevel level, VillageManager mgr) {
        int given = 0;
        long now = level.getGameTime();
        // Holds whose end time has passed are removed; a hold lasts until its own end tick.
        skipUntil.values().removeIf(t -> t < now); // the held-off beds get another look, later
        // Copy: requesting a bed may change the live villager list we're walking.
        for (VillagerModel m : List.copyOf(mgr.getVillagers())) {
            // given starts again for each village, so the cap applies per village, not per sweep.
            if (given >= PER_SWEEP) break;
            if (mgr.getAssignedBed(m.npcId) != null) {
                lastGiven.remove(m.npcId); // they have one: the assignment stuck
                continue;
            }
            // No bed now, although we gave them one last sweep: ZenteTra didn't keep it. Hold that
            // bed back for a while so the same bed isn't handed out over and over.
            BlockPos lost = lastGiven.remove(m.npcId);
            // put returns null only when the bed wasn't already held, so each hold is logged once.
            // 36000 ticks is thirty game minutes.
            if (lost != null && skipUntil.put(lost, now + 36000L) == null) {
                Log.info("Free beds: ZenteTra didn't keep the bed at " + lost.toShortString()
                        + " for " + (m.puppet() == null ? "a villager" : m.puppet().getName().getString())
                        + "; not offering it for 30 minutes");
            }
            NpcEntity n = m.puppet();
            // Dead, missing or baby villagers are skipped, even when a bed they lost was just held
            // back above.
            if (n == null || !n.isAlive() || n.isBaby()) continue;
            // Children don't get a bed of their own here.
            Profession job = m.brain() == null ? null : m.brain().profession();
            if (job == Profession.CHILD) continue;

            BlockPos bed = null;
            String how = null;

            // 1. ZenteTra's own bed search.
            try {
                // how is set even when the search returns null; the fallback below replaces both
                // values.
                bed = mgr.requestBedFor(m);
                how = "ZenteTra's own bed search";
            } catch (RuntimeException | LinkageError ignored) {}

            // 2. Otherwise, the nearest free house bed anywhere in the town.
            if (bed == null || mgr.getAssignedBed(m.npcId) == null) {
                bed = null;
                HouseBuilding at = null;
                double nearest = Double.MAX_VALUE;
                for (BlockPos free : Births.freeHouseBeds(mgr)) {
                    // Held-back beds are passed over entirely, even when they are the nearest.
                    if (skipUntil.containsKey(free)) continue; // ZenteTra didn't keep this one before
                    // Squared distance is enough for picking the nearest, and it saves a square
                    // root.
                    double d = free.distSqr(n.blockPosition());
                    // A bed that isn't nearer is dropped before the costlier house lookup.
                    if (d >= nearest) continue;
                    HouseBuilding h = houseOf(mgr, free);
                    if (h != null) {
                        nearest = d;
                        bed = free;
                        at = h;
                    }
                }
                // A failed assignment moves on to the next villager without using up the
                // per-village cap.
                if (bed == null || !mgr.assignBedByPlayer(m.npcId, at, bed)) continue;
                how = "a free house bed";
            }

            given++;
            // Checked on the next sweep to see whether the assignment held.
            lastGiven.put(m.npcId, bed);
            String where = bed.toShortString();
            diary(m, level, "BED had no bed: given " + how + " at " + where);
            Log.info("Free beds: " + n.getName().getString() + " had no bed, given " + how + " at " + where);
            FixLog.once("Villagers without a bed are given a free one");
        }
    }

    /**
     * Returns the first valid house whose bed list holds this exact position, or null when none
     * does.
     */
    private static HouseBuilding houseOf(VillageManager mgr, BlockPos bed) {
        for (Building b : mgr.getBuildings()) {
            if (b instanceof HouseBuilding h && b.isValid() && h.getAllBeds().contains(bed)) return h;
        }
        return null;
    }

    /**
     * Diary failures are swallowed so they never stop a bed from being given.
     */
    private static void diary(VillagerModel m, ServerLevel level, String what) {
        try {
            if (m.brain() != null) {
                m.brain().diary().log(VillagerDiary.ts(level) + " " + what);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
