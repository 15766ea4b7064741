/*
 * Picks a sleeping tile in a Town Hall for a villager with no bed. pick pulls the candidate tiles
 * from spots, which rescans the village's valid Town Hall rooms at most once per 6000 game ticks
 * and caches the result per village. It then drops claims whose villager is gone. It keeps the
 * caller's earlier tile if check still passes it, and otherwise claims the nearest unclaimed tile
 * that passes check. Both maps are static, so they are shared by every village and every call.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.NavGraph;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WallSleepSpots;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.TownHallBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Sleeping spots for villagers without a bed: standable tiles inside a Town Hall's room,
 * next to a wall they can lean against, away from the door. Each villager claims one spot,
 * and a claim is dropped once its villager is gone.
 */
public final class TownHallBeds {
    /**
     * One village's scan result, with the game time of the scan; spots compares against at to
     * decide when to rescan.
     */
    private record Spots(List<WallSleepSpots.Spot> list, long at) {}
    /**
     * Keyed by village id; a village keeps its entry, even an empty list, until the next rescan
     * replaces it.
     */
    private static final Map<UUID, Spots> cache = new HashMap<>();
    /**
     * Villager id to claimed tile; pick uses containsValue on this map to stop two villagers from
     * taking the same tile.
     */
    private static final Map<UUID, BlockPos> claims = new HashMap<>();

    /**
     * Returns null when the feature is off, when the village has no spots, or when no tile passes
     * check. Otherwise the result is the caller's current claim or a newly claimed nearest tile.
     */
    public static WallSleepSpots.Spot pick(Activity.Context ctx) {
        if (!Config.on(Config.HALL_BEDS)) return null;
        ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        List<WallSleepSpots.Spot> spots = spots(level, mgr);
        if (spots.isEmpty()) return null;
        UUID me = ctx.npc().getNpcId();
        // A claim is dropped when its villager has no model, no puppet entity, or a dead puppet,
        // so an unloaded villager loses its tile too; this runs first so those tiles are free for
        // the search below.
        claims.keySet().removeIf(id -> {
            VillagerModel m = mgr.getModel(id);
            return m == null || m.puppet() == null || !m.puppet().isAlive();
        });
        BlockPos mine = claims.get(me);
        NavGraph graph = mgr.getGraph();
        // keep the standing claim while this spot is still valid
        for (WallSleepSpots.Spot s : spots) {
            // Only the caller's claimed tile is looked at; it is kept only if it is still
            // standable, unoccupied by another NPC and reachable.
            if (mine == null || !s.tile().equals(mine)) continue;
            WallSleepSpots.Spot ok = check(ctx, graph, s, me);
            if (ok != null) return ok;
        }
        // The stale claim is removed before searching, so a villager that finds nothing ends up
        // with no claim at all.
        claims.remove(me);
        BlockPos at = ctx.npc().blockPosition();
        WallSleepSpots.Spot best = null;
        double bd = Double.MAX_VALUE;
        for (WallSleepSpots.Spot s : spots) {
            // Tiles held by other villagers are skipped; the caller's own claim was removed just
            // above, so it does not block itself.
            if (claims.containsValue(s.tile())) continue;
            if (check(ctx, graph, s, me) == null) continue;
            // Squared block distance to the villager's current position; on a tie the tile found
            // first is kept.
            double d = s.tile().distSqr(at);
            if (d < bd) { bd = d; best = s; }
        }
        if (best != null) {
            claims.put(me, best.tile());
            // A failure while writing the diary is swallowed, so the claim made above still stands
            // and the spot is still returned.
            try { ctx.brain().diary().log("HOMELESS no bed: sleeping in the Town Hall at "
                    + best.tile().toShortString()); } catch (RuntimeException ignored) {}
        }
        return best;
    }

    /**
     * Returns s if the tile is standable, no other live NPC overlaps it, and the villager's model
     * can reach it on the nav graph; otherwise it returns null.
     */
    private static WallSleepSpots.Spot check(Activity.Context ctx, NavGraph graph, WallSleepSpots.Spot s, UUID me) {
        BlockPos t = s.tile();
        if (!StandSpots.standable(ctx.level(), t)) return null;
        for (NpcEntity n : ctx.level().getEntitiesOfClass(NpcEntity.class,
                new AABB(t).inflate(0.2))) {
            if (!n.getNpcId().equals(me) && n.isAlive()) return null;
        }
        try {
            // With no graph the reach test is skipped, and a RuntimeException from canReach counts
            // as reachable.
            if (graph != null && !ctx.model().canReach(graph, t)) return null;
        } catch (RuntimeException ignored) {}
        return s;
    }

    private static List<WallSleepSpots.Spot> spots(ServerLevel level, VillageManager mgr) {
        long now = level.getGameTime();
        Spots c = cache.get(mgr.getVillageId());
        // Example: a village scanned at game time 10000 reuses its list until 15999 and rescans at
        // 16000, so new or changed halls show up only after that.
        if (c != null && now - c.at() < 6000) return c.list();
        List<WallSleepSpots.Spot> out = new ArrayList<>();
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof TownHallBuilding) || !b.isValid()) continue;
            AABB box = b.roomBox();
            if (box == null) continue;
            BlockPos door = b.getDoorPos();
            int n = 0;
            // The max corner is pulled in by one before flooring, so a room box spanning x 0.0 to
            // 10.0 gives block columns 0 through 9.
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 1, box.maxY - 1, box.maxZ - 1))) {
                // n counts positions per building and resets for each hall, so at most 4001
                // positions are visited in each room.
                if (n > 4000) break; // caps the scan of a large room
                n++;
                if (!b.isInRoom(p) || !StandSpots.standable(level, p)) continue;
                // Squared distance under 9 means within three blocks: an offset of 2 and 2 gives 8
                // and is skipped, while 3 straight out gives 9 and is kept.
                if (door != null && door.distSqr(p) < 9) continue;
                // The first horizontal side whose block and the block above it are both lean walls
                // wins, so each tile yields at most one spot, facing that wall.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos w = p.relative(d);
                    if (WallSleepSpots.isLeanWall(level, w) && WallSleepSpots.isLeanWall(level, w.above())) {
                        // betweenClosed hands out one mutable position that it reuses, so the tile
                        // must be copied before it is stored.
                        out.add(new WallSleepSpots.Spot(p.immutable(), d, true));
                        break;
                    }
                }
            }
        }
        cache.put(mgr.getVillageId(), new Spots(out, now));
        return out;
    }

    private TownHallBeds() {}
}
