// Stand-in for the host villages mod: AStarPathfinder over a NavGraph (a real, small A*: routes between nodes of a
// village's walk graph, shortened where a straight line stays on the graph).
package com.alex.test.village;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class AStarPathfinder {
    /** The cost of a step to a neighbour, before climbing. */
    public static final int BASE_COST = 10;
    /** Nodes looked at before a search gives up. */
    private static final int MAX_VISITED = 20000;

    /** Cost of one step: the base cost, plus one per block climbed. */
    public static int stepCost(NavNode from, NavNode to, int baseCost) {
        return baseCost + Math.max(0, to.feetY - from.feetY);
    }

    /** Heuristic: Manhattan distance in tenths. */
    public static int h(NavNode a, NavNode b) {
        return BASE_COST * (Math.abs(a.x - b.x) + Math.abs(a.feetY - b.feetY) + Math.abs(a.z - b.z));
    }

    /** True when every cell the straight line from a to b crosses (looked at every quarter block) is a node at a's height
     *  not in skip. */
    public static boolean lineOfSight(NavGraph graph, NavNode a, NavNode b, Set<Long> skip) {
        int dx = b.x - a.x, dz = b.z - a.z;
        int steps = 4 * Math.max(Math.abs(dx), Math.abs(dz));
        for (int i = 1; i < steps; i++) {
            int x = (int) Math.floor(a.x + 0.5 + (double) dx * i / steps);
            int z = (int) Math.floor(a.z + 0.5 + (double) dz * i / steps);
            NavNode n = graph.nodeAt(x, a.feetY, z);
            if (n == null || !n.isRoutable() || (skip != null && skip.contains(n.key()))) return false;
        }
        return true;
    }

    /** The cheapest route over routable neighbours from start to goal, both ends included, keeping off the excluded nodes;
     *  null when there is none. */
    public static List<NavNode> findPath(NavGraph graph, NavNode start, NavNode goal, Set<Long> excluded) {
        Map<NavNode, Integer> cost = new HashMap<>();
        Map<NavNode, NavNode> cameFrom = new HashMap<>();
        Set<NavNode> done = new HashSet<>();
        PriorityQueue<Object[]> open = new PriorityQueue<>((p, q) -> Integer.compare((int) p[1], (int) q[1]));
        cost.put(start, 0);
        open.add(new Object[] {start, h(start, goal)});
        while (!open.isEmpty() && done.size() < MAX_VISITED) {
            NavNode n = (NavNode) open.poll()[0];
            if (n == goal) {
                List<NavNode> path = new ArrayList<>();
                for (NavNode p = goal; p != null; p = cameFrom.get(p)) path.add(p);
                Collections.reverse(path);
                return path;
            }
            if (!done.add(n)) continue;
            for (NavNode m : graph.neighbours(n)) {
                if (!m.isRoutable() || done.contains(m) || (excluded != null && excluded.contains(m.key()))) continue;
                int c = cost.get(n) + stepCost(n, m, BASE_COST);
                Integer old = cost.get(m);
                if (old != null && old <= c) continue;
                cost.put(m, c);
                cameFrom.put(m, n);
                open.add(new Object[] {m, c + h(m, goal)});
            }
        }
        return null;
    }

    /** The route's points with the nodes between two that see each other in a straight line left out; doors (in keep)
     *  are always kept. */
    public static List<NavNode> smooth(NavGraph graph, List<NavNode> path, Set<Long> keep) {
        List<NavNode> out = new ArrayList<>();
        int i = 0;
        out.add(path.get(0));
        while (i < path.size() - 1) {
            int j = i + 1;
            while (j + 1 < path.size() && !keep.contains(path.get(j).key()) && lineOfSight(graph, path.get(i), path.get(j + 1), keep)) j++;
            out.add(path.get(j));
            i = j;
        }
        return out;
    }
}
