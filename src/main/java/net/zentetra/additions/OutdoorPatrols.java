/*
 * Picks patrol spots for guards that lie on the village nav graph but outside building rooms and
 * ranch pens. outdoors only moves a point that is inside a room, looking for the nearest such node
 * in boxes of growing size. outsideDoor scores nodes near a door by how close they are to four
 * blocks away. Both build the same list of valid non-ranch buildings, share inside and inPen for
 * the exclusions, and add random jitter from the guard's own random source.
 */
package net.zentetra.additions;

import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.RanchBuilding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Keeps patrolling guards outside the village's buildings.
 *
 * {@link #outdoors} moves a patrol point that lies inside a building to a
 * nearby nav node outside every building and ranch pen. {@link #outsideDoor}
 * picks a nav node outside, about four blocks from a door.
 */
public final class OutdoorPatrols {

    private OutdoorPatrols() {}

    /**
     * An outdoor node near the patrol point, or null when the feature is off
     * or the point is not inside a building. When no outdoor node is found the
     * guard's own position is returned.
     */
    public static BlockPos outdoors(Activity.Context ctx, BlockPos point) {
        // Null here means keep the patrol point as it is, which is different from the
        // guard-position fallback below.
        if (point == null || !Config.on(Config.PATROL_OUTDOORS)) return null;
        VillageManager mgr = ctx.mgr();
        /* Every valid building counts as indoors, except ranch pens, which are
           checked separately. */
        List<Building> rooms = new ArrayList<>();
        for (Building b : mgr.getBuildings()) {
            // Ranches are left out of rooms because their area is tested by inPen against their
            // nav mesh blocks instead of by isInRoom.
            if (b.isValid() && !(b instanceof RanchBuilding)) rooms.add(b);
        }
        /* Only points inside a building need moving. */
        if (!inside(rooms, point)) return null;
        NavGraph graph = mgr.getGraph();
        if (graph == null) return null;

        /* The nearest qualifying node in ever larger boxes, slightly jittered so
           one spot is not always chosen; with none, the guard stays where he is. */
        for (int r : new int[] {8, 16, 32}) {
            NavNode best = null;
            double bestD = Double.MAX_VALUE;
            for (NavNode n : graph.nodesInBox(point, r, 6)) {
                BlockPos at = n.feetPos();
                if (n.isAvoidedSurface() || inside(rooms, at) || inPen(mgr, at)) continue;
                // Jitter of 0 to 8 is added to the squared distance, so it only reorders nodes
                // that are already close together. Example: 16 plus 7 loses to 20 plus 1.
                double d = at.distSqr(point) + ctx.npc().getRandom().nextInt(9);
                if (d < bestD) { bestD = d; best = n; }
            }
            if (best != null) {
                FixLog.once("Guards patrol outdoors instead of in and out of buildings");
                return best.feetPos();
            }
        }
        // Every box came up empty, so the guard's own block position is returned.
        return ctx.npc().blockPosition();
    }

    /**
     * A node outside any building and pen, about four blocks from the door,
     * or null when there is none.
     */
    public static BlockPos outsideDoor(Activity.Context ctx, BlockPos door) {
        VillageManager mgr = ctx.mgr();
        NavGraph graph = mgr.getGraph();
        if (graph == null) return null;
        /* Any building is inside, ranch pens excepted like everywhere else here. */
        List<Building> rooms = new ArrayList<>();
        for (Building b : mgr.getBuildings()) {
            if (b.isValid() && !(b instanceof RanchBuilding)) rooms.add(b);
        }
        NavNode best = null;
        double bestD = Double.MAX_VALUE;
        // Horizontal reach 7 and vertical reach 4 around the door.
        for (NavNode n : graph.nodesInBox(door, 7, 4)) {
            BlockPos at = n.feetPos();
            double d = at.distSqr(door);
            // d is squared here, so d < 4 drops nodes less than two blocks from the door.
            if (n.isAvoidedSurface() || d < 4 || inside(rooms, at) || inPen(mgr, at)) continue;
            /* Closest to four blocks from the door, jittered so two guards do
               not park on the same spot. */
            d = Math.abs(Math.sqrt(d) - 4) + ctx.npc().getRandom().nextDouble() * 2;
            if (d < bestD) { bestD = d; best = n; }
        }
        return best == null ? null : best.feetPos();
    }

    private static boolean inside(List<Building> rooms, BlockPos at) {
        for (Building b : rooms) if (b.isInRoom(at)) return true;
        return false;
    }

    private static boolean inPen(VillageManager mgr, BlockPos at) {
        for (Building b : mgr.getBuildings()) {
            // A pen match needs the exact position to be in the ranch's nav mesh blocks, so a
            // position one block off the mesh is not in the pen.
            if (b instanceof RanchBuilding r
                    && r.getNavMeshBlocks().contains(at)) return true;
        }
        return false;
    }
}
