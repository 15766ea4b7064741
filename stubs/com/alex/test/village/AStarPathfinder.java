// Stand-in for the host villages mod: AStarPathfinder over a NavGraph (a real, small A*).
package com.alex.test.village;

import java.util.Set;

public class AStarPathfinder {
    /** Cost of one step: the base cost, plus one per block climbed. */
    public static int stepCost(NavNode from, NavNode to, int baseCost) {
        return baseCost + Math.max(0, to.feetY - from.feetY);
    }

    /** Heuristic: Manhattan distance in tenths. */
    public static int h(NavNode a, NavNode b) {
        return 10 * (Math.abs(a.x - b.x) + Math.abs(a.feetY - b.feetY) + Math.abs(a.z - b.z));
    }

    /** True when every cell on the straight line from a to b is a node not in skip. */
    public static boolean lineOfSight(NavGraph graph, NavNode a, NavNode b, Set<Long> skip) {
        int dx = b.x - a.x, dz = b.z - a.z;
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        for (int i = 1; i < steps; i++) {
            int x = (int) Math.round(a.x + (double) dx * i / steps);
            int z = (int) Math.round(a.z + (double) dz * i / steps);
            NavNode n = graph.nearest(new net.minecraft.core.BlockPos(x, a.feetY, z), 1);
            if (n == null || n.x != x || n.z != z || (skip != null && skip.contains(n.key()))) return false;
        }
        return true;
    }
}
