// Stand-in for the host villages mod: NavCells, the connected parts of a nav graph (real flood fill).
package com.alex.test.village;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Flood-fills routable nodes into numbered connected areas at construction, recording each area's
 * size; reaches compares two nodes' areas, and isIsland flags unlabelled nodes and small areas
 * apart from the root's.
 */
public class NavCells {
    /** An area smaller than this, apart from the root's, is an island. */
    public static final int ISLAND_SIZE = 16;

    private final NavGraph graph;
    private final Map<NavNode, Integer> areaOf = new HashMap<>();
    private final Map<Integer, Integer> areaSize = new HashMap<>();

    public NavCells(NavGraph graph) {
        this.graph = graph;
        int area = 0;
        for (NavNode start : graph.nodes()) {
            if (!start.isRoutable() || areaOf.containsKey(start)) continue;
            area++;
            int size = 0;
            ArrayDeque<NavNode> todo = new ArrayDeque<>();
            todo.add(start);
            areaOf.put(start, area);
            while (!todo.isEmpty()) {
                NavNode n = todo.poll();
                size++;
                for (NavNode m : graph.neighbours(n)) {
                    if (m.isRoutable() && !areaOf.containsKey(m)) { areaOf.put(m, area); todo.add(m); }
                }
            }
            areaSize.put(area, size);
        }
    }

    public boolean accessible(NavNode n) { return n != null && areaOf.containsKey(n); }

    public boolean reaches(NavNode a, NavNode b) {
        Integer x = areaOf.get(a), y = areaOf.get(b);
        return x != null && x.equals(y);
    }

    public boolean isIsland(NavNode n) {
        Integer a = areaOf.get(n);
        if (a == null) return true;
        NavNode root = graph.rootNode();
        if (root != null && a.equals(areaOf.get(root))) return false;
        return areaSize.get(a) < ISLAND_SIZE;
    }
}
