/*
 * Once a second, goes through every village's villagers and keeps a per-villager Track of where
 * they stand still while having a move goal but no graph node under their feet. After the
 * configured wait with no movement, the villager is teleported to a nearby routable node, and the
 * move is written to the diary and the log. Each such move also feeds trouble, which counts moves
 * per place and day for each village and warns the village's people once a place reaches the
 * configured count. Tracks for villagers not seen in a pass are dropped.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerDiary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A villager who stands off the walkable map (their feet on no node of the
 * graph) and does not move while heading for a goal gets moved, after the
 * configured time, to the nearest routable node, with a line in the diary
 * and the log. Spots that keep trapping villagers on the same day are
 * reported to the village's people.
 */
public final class Unstick {

    private Unstick() {}

    /** Per villager: where they have stood, and since when. */
    private static final class Track {
        /**
         * The position where the current stand-still count began.
         */
        Vec3 anchor;
        /**
         * The game time when that count began.
         */
        long since;
        /**
         * A game time before which this villager is not moved again.
         */
        long cooldownUntil;
    }

    /**
     * Keyed by villager id, filled lazily, and pruned after each pass to the villagers seen in it.
     */
    private static final Map<UUID, Track> tracks = new HashMap<>();
    private static int ticks;

    /** Checked once a second. */
    static void tick(MinecraftServer server) {
        // Counts server ticks, so the work runs on every 20th call, about once a second.
        if (++ticks % 20 != 0) return;
        if (!Config.on(Config.UNSTICK_ON)) {
            // Turning the feature off forgets all counts, so turning it back on starts every wait
            // from zero.
            tracks.clear();
            return;
        }
        // The setting is in seconds and game time is in ticks: 30 seconds gives a wait of 600
        // ticks.
        long wait = Config.UNSTICK_SECONDS.get() * 20L;
        Set<UUID> seen = new HashSet<>();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            if (!(mgr.getLevel() instanceof ServerLevel level)) continue;
            NavGraph graph;
            try {
                graph = mgr.getGraph();
            } catch (RuntimeException | LinkageError e) {
                // A village whose graph cannot be read is skipped for this pass. Its villagers are
                // not added to seen, so their tracks are dropped and their count starts over.
                continue;
            }
            if (graph == null) continue;
            long now = level.getGameTime();
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity n = m.puppet();
                if (n == null || !n.isAlive() || n.level() != level) continue;
                UUID id = m.npcId;
                // Marks this villager as present so the prune at the end keeps their track.
                seen.add(id);
                Track t = tracks.computeIfAbsent(id, k -> new Track());
                BlockPos goal;
                try {
                    goal = m.moveGoal();
                } catch (RuntimeException | LinkageError e) {
                    // A goal that cannot be read counts as no goal, which makes the villager not
                    // eligible.
                    goal = null;
                }
                Vec3 at = n.position();
                BlockPos feet = NavGraph.feetCell(n);
                boolean onMap;
                try {
                    onMap = graph.nodeAt(feet.getX(), feet.getY(), feet.getZ()) != null;
                } catch (RuntimeException e) {
                    // If the lookup fails, the villager is treated as standing on the map, so they
                    // are never moved on a failed lookup.
                    onMap = true;
                }
                // Only villagers heading for a goal, standing off the graph, awake and not riding
                // anything are counted.
                boolean eligible = goal != null && !onMap && !n.isSleeping()
                        && !n.isPassenger();
                // The count restarts when the villager is not eligible, has no anchor yet, has
                // moved more than 1.5 blocks from the anchor, or is within 2 blocks of the goal's
                // centre.
                if (!eligible || t.anchor == null || t.anchor.distanceToSqr(at) > 1.5 * 1.5
                        || goal.distToCenterSqr(at) <= 2.0 * 2.0) {
                    // Moving, on the map, or already at the goal: start the
                    // count over.
                    t.anchor = at;
                    t.since = now;
                    continue;
                }
                // Still inside the wait: for example, with a 600-tick wait a villager counted from
                // tick 1000 is first moved at tick 1600.
                if (now - t.since < wait) continue;
                if (now < t.cooldownUntil) continue;
                NavNode spot;
                try {
                    spot = graph.nearestRoutable(feet, 4, 2);
                } catch (RuntimeException | LinkageError e) {
                    spot = null;
                }
                // With no routable node nearby, the wait starts over instead of retrying every
                // second.
                if (spot == null) {
                    t.since = now;
                    continue;
                }
                // Stops the current path before the teleport so the villager does not keep
                // following a route from the old spot.
                n.getNavigation().stop();
                n.teleportTo(spot.x + 0.5, spot.standY, spot.z + 0.5);
                String from = feet.toShortString();
                String to = spot.x + ", " + spot.feetY + ", " + spot.z;
                // The time off the map is reported in whole seconds, from the ticks since the
                // count began.
                diary(m, level, "UNSTUCK stuck off the walkable map at " + from
                        + " for " + (now - t.since) / 20 + " s on the way to "
                        + goal.toShortString() + ": moved to " + to);
                Log.info("Unstick: " + n.getName().getString() + " (" + id.toString().substring(0, 8)
                        + ") stuck off the walkable map at " + from + " on the way to "
                        + goal.toShortString() + ", moved to " + to);
                FixLog.once("Villagers stuck off the walkable map are moved to the nearest walkable spot");
                trouble(server, mgr, level, feet);
                // Count from the new spot, with a ten second cooldown.
                t.anchor = new Vec3(spot.x + 0.5, spot.standY, spot.z + 0.5);
                t.since = now;
                t.cooldownUntil = now + 10 * 20L;
            }
        }
        // Drops tracks for villagers who died, left or belong to a skipped village.
        tracks.keySet().retainAll(seen);
    }

    // ---- The spots that trap villagers, and the warning to the people ----

    /** Hits counted per place and day. */
    private static final class Spot {
        /**
         * The first position recorded for this place; later hits within 3 blocks of it count
         * toward it.
         */
        final BlockPos pos;
        final long day;
        int count;
        boolean told;

        Spot(BlockPos p, long d) {
            this.pos = p;
            this.day = d;
        }
    }

    /**
     * Per village id, the places where moves happened, pruned to the current day whenever that
     * village gets a new hit.
     */
    private static final Map<UUID, List<Spot>> spots = new HashMap<>();

    /** Counts the hit; at the warning threshold, once per place and day,
     *  a line to the village's people. */
    private static void trouble(MinecraftServer server, VillageManager mgr,
                                ServerLevel level, BlockPos at) {
        int after = Config.UNSTICK_WARN_AFTER.get();
        // A warning count of zero or less turns warnings off; hits are then not counted either.
        if (after <= 0) return;
        // The day index from the day clock: a day time of 50000 is day 2.
        long day = level.getDayTime() / 24000L;
        List<Spot> list = spots.computeIfAbsent(mgr.getVillageId(), k -> new ArrayList<>());
        // Keep today's places only.
        list.removeIf(old -> old.day != day);
        Spot spot = null;
        for (Spot s : list) {
            // distSqr of 9 or less means within 3 blocks of the place's first recorded position,
            // not of the latest hit.
            if (s.pos.distSqr(at) <= 3 * 3) {
                spot = s;
                break;
            }
        }
        if (spot == null) {
            // Stores an immutable copy, so a mutable position passed in cannot move the place
            // later.
            spot = new Spot(at.immutable(), day);
            list.add(spot);
        }
        spot.count++;
        // Warns once, on the hit that reaches the threshold. With a threshold of 3, the third hit
        // warns, and later hits that day only raise the count.
        if (spot.count < after || spot.told) return;
        spot.told = true;
        String where = spot.pos.getX() + ", " + spot.pos.getY() + ", " + spot.pos.getZ();
        VillageAudience.routine(server, mgr, Component.literal("[Village] Villagers keep getting stuck near "
                + where + " (" + spot.count + " times today). Something there leaves a gap"
                + " they can walk into but not out of: check for fences, posts, leaves or"
                + " slabs, and close the gap or make it a proper path.")
                .withStyle(ChatFormatting.GOLD));
        Log.info("Unstick: villagers keep getting stuck near " + where
                + " (" + spot.count + " times today), the village's people were told");
    }

    /**
     * Writes a time-stamped line to the villager's diary. Any failure is ignored, so the teleport
     * and the log line stand on their own.
     */
    private static void diary(VillagerModel m, ServerLevel level, String what) {
        try {
            if (m.brain() != null) {
                m.brain().diary().log(VillagerDiary.ts(level) + " " + what);
            }
        } catch (RuntimeException | LinkageError e) {
            // the diary line is optional
        }
    }
}
