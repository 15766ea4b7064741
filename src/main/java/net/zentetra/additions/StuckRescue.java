/*
 * Moves villagers and a village's mayor back to a spot near the bell when they stay put too long
 * in a bad place, and moves a suffocating villager at once. The periodic pass runs every 100 ticks
 * and keeps, per UUID in SEEN, the block and tick at which each watched entity was last seen to
 * shift more than three blocks. Once the configured minutes pass without that, it tests for being
 * in a wall, off the nav graph or walking without progress, and teleports to homeSpot. The damage
 * hook throttles per villager through LAST_FIX and hands the move to the server's task queue,
 * where rescue rechecks before acting.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.raid.RaidManager;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Watches every villager, and the village's mayor. One that has stood in the same spot for
 * too long while inside a block, off the walkable map, or trying to walk without getting
 * anywhere is moved back to the bell. A mayor without a villager record is moved back when
 * it has stood still too long far from the bell. A villager taking suffocation damage is
 * moved at once.
 */
final class StuckRescue {
    private StuckRescue() {}

    /**
     * The stillness clock runs from since; pos is where that stretch began.
     */
    private record Seen(BlockPos pos, long since) {}

    // Where each watched villager was last seen moving, and since when. Entries for villagers
    // not seen in a pass are dropped. Server thread only.
    private static final Map<UUID, Seen> SEEN = new HashMap<>();
    /**
     * Counts calls to tick; a pass runs only when it reaches 100, then it starts again from 0.
     */
    private static int ticks;

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.STUCK_ON)) return;
        if (++ticks < 100) return; // every five seconds
        ticks = 0;

        long now = server.getTickCount();
        long minutes = Config.STUCK_MINUTES.get();
        // Minutes to ticks at 20 per second: 5 minutes gives 5 × 20 × 60 = 6000. Because passes
        // come every 100 ticks, a move can land up to 100 ticks after the limit.
        long limit = minutes * 20L * 60L;
        // UUIDs handled in this pass across all villages; SEEN keeps only these at the end, so
        // entries for departed or unloaded entities go away.
        Set<UUID> alive = new HashSet<>();

        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null) continue;
            // Nobody is moved while a raid is on.
            boolean raid = mgr.raids() != null && mgr.raids().stage() != RaidManager.Stage.IDLE;

            // Go through the villagers, and make sure the mayor is one of them. The mayor is
            // a separate kind of entity.
            record Who(VillagerModel model, NpcEntity npc) {}
            // Pairs each villager record with its loaded entity; a null puppet is kept here and
            // skipped in the second loop.
            List<Who> who = new ArrayList<>();
            for (VillagerModel m : mgr.getVillagers()) who.add(new Who(m, m.puppet()));
            for (MayorEntity mayor : level.getEntities(
                    EntityTypeTest.forClass(MayorEntity.class), LivingEntity::isAlive)) {
                // A mayor counts for this village if either way of resolving its manager gives
                // this one; otherwise it is left for its own village's turn.
                if (mayor.resolveVillageManager(level) != mgr && mayor.resolveManager() != mgr) {
                    continue;
                }
                VillagerModel model = mgr.getModel(mayor.getNpcId());
                // The mayor also exists as a normal villager. It is the same person, so
                // do not check them twice.
                if (model != null) {
                    // Reference comparison: if the record is already listed with its ordinary
                    // entity the mayor entity is not added, otherwise the mayor entity is watched
                    // under that record.
                    if (who.stream().noneMatch(w -> w.model() == model)) who.add(new Who(model, mayor));
                } else {
                    // There is no villager record for this one. Watch it on its own.
                    if (raid || mayor.isSleeping()) { SEEN.remove(mayor.getUUID()); continue; }
                    // Marked alive only after the raid and sleep check, so a timer removed there
                    // also stays out of SEEN.
                    alive.add(mayor.getUUID());
                    BlockPos pos = mayor.blockPosition();
                    Seen prev = SEEN.get(mayor.getUUID());
                    // A squared distance above 9 means the mayor moved more than 3 blocks, e.g.
                    // from (0,64,0) to (3,64,1) is 10, which restarts the clock; smaller drift
                    // does not.
                    if (prev == null || prev.pos().distSqr(pos) > 9.0) {
                        SEEN.put(mayor.getUUID(), new Seen(pos, now));
                    } else if (now - prev.since() >= limit) {
                        BlockPos bell = mgr.getBellPos();
                        // Only a mayor at least 40 blocks from the bell is moved; one standing
                        // still closer keeps its old timestamp and is tested again every pass.
                        if (bell != null && bell.distSqr(pos) >= 1600.0) { // 40 blocks
                            BlockPos home = homeSpot(level, mgr, mgr.getGraph());
                            // With no bell there is nowhere to send it; the entry is kept, so it
                            // is tried again next pass.
                            if (home == null) continue;
                            mayor.getNavigation().stop();
                            mayor.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
                            mayor.resetFallDistance();
                            // The clock restarts at the destination, so the next pass does not
                            // treat it as still stuck.
                            SEEN.put(mayor.getUUID(), new Seen(home, now));
                            // Ticks divided by 1200 gives whole minutes, e.g. 7500 ticks logs as 6
                            // min.
                            Log.info(mayor.getName().getString() + " was stuck at " + pos.toShortString()
                                    + " for " + (now - prev.since()) / 1200 + " min, far from town:"
                                    + " sent back to the bell in " + VillageAudience.inName(mgr));
                        }
                    }
                    // A mayor without a record is handled fully here and never enters the villager
                    // list below.
                    continue;
                }
            }

            for (Who w : who) {
                VillagerModel model = w.model();
                NpcEntity npc = w.npc();
                // Entities that are missing, dead or in another level are neither timed nor marked
                // alive, so their SEEN entry is dropped at the end of the pass.
                if (npc == null || !npc.isAlive() || npc.level() != level) continue;
                alive.add(model.npcId);
                BlockPos pos = npc.blockPosition();
                Seen prev = SEEN.get(model.npcId);

                // Any of these restarts the clock at the current spot: first sighting, moving more
                // than 3 blocks, a raid, sleeping or riding. Only an unbroken stretch of ordinary
                // standing counts toward the limit.
                if (raid || prev == null || prev.pos().distSqr(pos) > 9.0
                        || npc.isSleeping() || npc.isPassenger()) {
                    SEEN.put(model.npcId, new Seen(pos, now));
                    continue;
                }
                // Measured from the last restart, e.g. since 1000 and now 8200 gives 7200, past a
                // 6000 limit.
                long stoodStill = now - prev.since();
                if (stoodStill < limit) continue;

                // Still in the same 3 blocks after the limit. Decide whether it is really stuck.
                NavGraph graph = mgr.getGraph();
                // A builder who is up on their own scaffolding is working, not stuck.
                if (BuilderScaffolds.isUp(npc)) {
                    // Restarting here means a builder on scaffolding is timed afresh rather than
                    // tested on every pass.
                    SEEN.put(model.npcId, new Seen(pos, now));
                    continue;
                }
                // No walkable floor node near its feet: it is off the nav graph, unless
                // EliteBounties allows it to be.
                boolean offMap = graph != null
                        && graph.nearestOnFloor(NavGraph.feetCell(npc), 1, 2) == null
                        && !EliteBounties.mayBeOffMap(npc);
                // Walking without progress: the model wants to move or awaits a path, its brain
                // runs, and there is either no goal or the goal is more than 4 blocks away
                // (squared 16). A villager standing next to its goal does not count.
                boolean movingNo = (model.isMoving() || model.isAwaitingPath())
                        && !model.isBrainSuspended()
                        && (model.moveGoal() == null
                            || model.moveGoal().distSqr(npc.blockPosition()) > 16.0);
                // Any one of the three tests is enough.
                if (npc.isInWall() || offMap || movingNo) {
                    // Stuck: send it back to the bell.
                    BlockPos home = homeSpot(level, mgr, graph);
                    // No bell: nothing is moved and the clock is not restarted, so it is tried
                    // again next pass.
                    if (home == null) continue;
                    // The reason follows the same priority as the test: wall, then off the map,
                    // then walking.
                    String why = npc.isInWall() ? "inside a block"
                            : offMap ? "off the walkable map"
                            : model.moveGoal() == null ? "trying to walk but not moving"
                            : "trying to reach " + model.moveGoal().toShortString();
                    model.stopMoving();
                    npc.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
                    npc.resetFallDistance();
                    // Timed from the bell spot, so another move needs another full limit there.
                    SEEN.put(model.npcId, new Seen(home, now));
                    Log.info(model.name() + " was stuck at " + pos.toShortString()
                            + " for " + stoodStill / 1200 + " min (" + why + "): sent back to the bell in "
                            + VillageAudience.inName(mgr));
                    continue;
                } else {
                    // Standing still but not stuck: start the clock again.
                    SEEN.put(model.npcId, new Seen(pos, now));
                }
            }
        }
        // Drops every entry whose UUID was not handled in this pass.
        SEEN.keySet().retainAll(alive);
    }

    /**
     * Server tick of the last in-wall rescue per entity UUID, used by onDamage to allow one every
     * 200 ticks.
     */
    private static final Map<UUID, Long> LAST_FIX = new HashMap<>();

    /**
     * When a villager takes IN_WALL damage it is suffocating inside a solid block. Move it to
     * the bell right away instead of waiting for the periodic check; at most once every 200
     * ticks per villager.
     */
    static void onDamage(LivingDamageEvent.Post e) {
        if (!Config.on(Config.STUCK_ON)) return;
        if (!(e.getEntity() instanceof NpcEntity npc)) return;
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive()) return;
        if (!e.getSource().is(DamageTypes.IN_WALL)) return;
        long now = level.getServer().getTickCount();
        Long last = LAST_FIX.get(npc.getUUID());
        // e.g. last rescue at tick 5000: damage at 5150 returns here, damage at 5200 goes ahead.
        if (last != null && now - last < 200) return;
        // Recorded before the task runs, so several hits in the same tick schedule only one
        // rescue.
        LAST_FIX.put(npc.getUUID(), now);
        // Move it once the damage event has finished.
        level.getServer().execute(() -> rescue(level, npc));
    }

    private static void rescue(ServerLevel level, NpcEntity npc) {
        // Rechecked because the task runs later; by then the villager may have died or left the
        // block.
        if (!npc.isAlive() || !npc.isInWall()) return; // it got out on its own
        VillageManager mgr = VillagerPanels.village(level, npc);
        if (mgr == null) return;
        BlockPos home = homeSpot(level, mgr, mgr.getGraph());
        if (home == null) return;
        BlockPos from = npc.blockPosition();
        // Looked up by the entity's UUID; when no record matches only the navigation is stopped.
        VillagerModel model = mgr.getModel(npc.getUUID());
        if (model != null) model.stopMoving();
        npc.getNavigation().stop();
        npc.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        npc.resetFallDistance();
        // Clears the periodic timer so the next pass starts it fresh at the new spot.
        SEEN.remove(npc.getUUID());
        String name = npc.getName().getString();
        MutableComponent msg =
                Component.literal("\u2714 " + name
                        + " was stuck inside a block, so it was moved back to the bell in "
                        + VillageAudience.inName(mgr) + ".")
                        .withStyle(ChatFormatting.GREEN);
        // The green message goes to the village's audience as well as the log.
        VillageAudience.routine(level.getServer(), mgr, msg);
        Log.info(name + " was stuck inside a block at " + from.toShortString()
                + ": moved back to the bell in " + VillageAudience.inName(mgr));
    }

    /**
     * A walkable floor spot near the bell, or the surface above the bell if the nav graph has
     * none. Null when the village has no bell.
     */
    private static BlockPos homeSpot(ServerLevel level, VillageManager mgr, NavGraph graph) {
        BlockPos bell = mgr.getBellPos();
        if (bell == null) return null;
        if (graph != null) {
            // A floor node found by the nav graph near the bell wins; its feet position is where
            // the entity is placed.
            NavNode n = graph.nearestOnFloor(bell, 6, 4);
            if (n != null) return n.feetPos();
        }
        // No walkable floor near the bell: use the ground surface above it.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bell);
    }
}
