/*
 * Watches every NPC entity tick on the server and tracks how long each one has been in water too
 * deep to stand in. For the first 20 ticks it only keeps him bobbing. After that it finds dry land
 * nearby and pushes his velocity toward it, refreshing the target every 40 ticks. At 300 ticks he
 * is teleported onto the land. The wet map carries this timing across ticks and is cleared for an
 * NPC as soon as he is out of deep water.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Helps villagers stuck in deep water: keeps them afloat, steers them toward nearby dry land and,
 * if they stay in the water too long, lifts them out onto it.
 */
final class WaterRescue {

    /** Ticks in deep water before steering toward land starts. */
    private static final int STEER_AFTER = 20;
    /** Ticks in deep water before the villager is lifted onto land. */
    private static final int LIFT_AFTER = 300;
    /** Horizontal search radius for dry land. */
    private static final int SEARCH = 12;

    /**
     * Keyed by entity UUID for all levels. Entries go away when the NPC leaves deep water, stops
     * qualifying, or is lifted out.
     */
    private static final Map<UUID, Wet> wet = new HashMap<>();

    /**
     * since is the game time he was first seen in deep water, land is the last target found (null
     * if none), and searched is the time of that search.
     */
    private record Wet(long since, BlockPos land, long searched) {}

    static void onTick(EntityTickEvent.Post e) {
        var ent = e.getEntity();
        if (!(ent instanceof NpcEntity npc) || !(ent.level() instanceof ServerLevel level)) return;
        if (!npc.isInWater() || npc.isPassenger() || npc.isSleeping() || !npc.isAlive()) {
            // The isEmpty check skips a map lookup on every tick when nobody is tracked. Cleanup
            // runs before the config check, so records are still dropped while the feature is off.
            if (!wet.isEmpty()) wet.remove(npc.getUUID());
            return;
        }
        if (!Config.on(Config.STUCK_ON)) return;
        // Water he can stand in is not drowning.
        if (npc.getFluidHeight(FluidTags.WATER) <= npc.getFluidJumpThreshold()) {
            wet.remove(npc.getUUID());
            return;
        }

        // Keep him afloat.
        if (npc.getRandom().nextFloat() < 0.8f) npc.getJumpControl().jump();

        long now = level.getGameTime();
        Wet w = wet.get(npc.getUUID());
        if (w == null) {
            // The first deep-water tick only records the start time.
            wet.put(npc.getUUID(), new Wet(now, null, 0));
            return;
        }
        long in = now - w.since();
        if (in < STEER_AFTER) return;

        // Re-find the dry land now and then, since he drifts while in the water.
        BlockPos land = w.land();
        // A missing target is searched again on every tick. A found one is refreshed once 40 ticks
        // have passed since the last search.
        if (land == null || now - w.searched() >= 40) {
            land = landNear(level, npc);
            w = new Wet(w.since(), land, now);
            wet.put(npc.getUUID(), w);
        }
        if (land == null) return; // no dry land in reach

        // 300 ticks is 15 seconds at 20 ticks per second. The timer keeps running while he steers,
        // so a swimmer who cannot reach the land is still lifted.
        if (in >= LIFT_AFTER) {
            // Stop the navigation first so an old path doesn't pull him back in.
            BlockPos from = npc.blockPosition();
            npc.getNavigation().stop();
            // Teleporting to the block centre at the land's Y puts his feet on the block that
            // landNear found free above sturdy ground.
            npc.teleportTo(land.getX() + 0.5, land.getY(), land.getZ() + 0.5);
            npc.resetFallDistance();
            wet.remove(npc.getUUID());
            Log.info(npc.getName().getString() + " couldn't get out of the water at "
                    + from.toShortString() + ": lifted out onto " + land.toShortString());
            return;
        }

        // Steer toward the dry land.
        Vec3 to = Vec3.atBottomCenterOf(land).subtract(npc.position());
        // Only horizontal distance decides arrival, so land directly above or below him within 0.3
        // ends steering for this tick.
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        if (flat < 0.3) return; // over the land now
        Vec3 v = npc.getDeltaMovement();
        final double speed = 0.06;
        // Old horizontal speed is damped to 60% and a 0.06 push toward land is added. With v.x=0.1
        // and to=(3,y,4), flat is 5, so x becomes 0.06+0.036=0.096. Vertical speed only rises, to
        // at least 0.08, when the land is more than 0.3 higher.
        npc.setDeltaMovement(v.x * 0.6 + to.x / flat * speed,
                // Swim up when the land lies higher.
                Math.max(v.y, to.y > 0.3 ? 0.08 : v.y),
                v.z * 0.6 + to.z / flat * speed);
        // atan2(-x, z) gives the yaw in Minecraft's convention. Head and body are set too, so the
        // model faces where he swims.
        npc.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        npc.yHeadRot = npc.getYRot();
        npc.yBodyRot = npc.getYRot();
    }

    /**
     * A dry tile to stand on: the nearest floor node of the village's walking graph that is not in
     * fluid, and failing that the nearest free spot with solid ground under it nearby.
     */
    private static BlockPos landNear(ServerLevel level, NpcEntity npc) {
        var at = npc.blockPosition();
        try {
            // A failure while reaching the village or its graph falls through to the block scan
            // instead of ending the rescue.
            VillageManager vm = VillagerPanels.village(level, npc);
            NavGraph graph = vm == null ? null : vm.getGraph();
            if (graph != null) {
                NavNode floor = graph.nearestOnFloor(at, SEARCH, 4);
                // A graph node whose feet stand in fluid is not used, and the block scan runs
                // instead.
                if (floor != null && level.getFluidState(floor.feetPos()).isEmpty()) return floor.feetPos();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the block scan below.
        }
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // Columns within a circle of radius SEARCH are tried. Any column no closer than the best
        // found so far is skipped, so the result is the nearest column, and the first one found on
        // a tie.
        for (int dx = -SEARCH; dx <= SEARCH; dx++) for (int dz = -SEARCH; dz <= SEARCH; dz++) {
            double d = (double) dx * dx + (double) dz * dz;
            if (d >= bd || d > SEARCH * SEARCH) continue;
            // Scan a small column around his height.
            for (int dy = 3; dy >= -3; dy--) {
                // Heights run from 3 above down to 3 below, so the highest standable cell in a
                // column is taken.
                BlockPos feet = at.offset(dx, dy, dz);
                if (!level.isLoaded(feet)) continue;
                // A cell needs feet and floor free of fluid, a floor with a sturdy top, and room
                // at both feet and head height.
                if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.below()).isEmpty()) continue;
                if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) continue;
                if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) continue;
                if (!level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) continue;
                best = feet; bd = d; break;
            }
        }
        return best;
    }

    private WaterRescue() {}
}
