// Stand-in for the host villages mod: NavGraph, a village's walkable cells (plain map by position; a small box is looked
// up cell by cell, x then z then y, the order the start's scan adds them in).
package com.alex.test.village;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;

public class NavGraph {
    private final Map<Long, NavNode> nodes = new LinkedHashMap<>();
    private NavNode root;

    public NavGraph() {}

    public void add(NavNode node) {
        nodes.put(node.key(), node);
        if (root == null) root = node;
    }

    public void remove(NavNode node) {
        nodes.remove(node.key());
        if (root == node) root = nodes.isEmpty() ? null : nodes.values().iterator().next();
    }

    public NavNode rootNode() { return root; }
    public Collection<NavNode> nodes() { return nodes.values(); }
    public int size() { return nodes.size(); }

    public NavNode nodeAt(int x, int feetY, int z) { return nodes.get(BlockPos.asLong(x, feetY, z)); }

    /** Whether a walker fits with its feet in the cell: a block to stand on, room for its feet (a door counts) and head. */
    public static boolean fits(Level level, BlockPos feet) {
        return PathNavigation.standable(level, feet.below()) && PathNavigation.passable(level, feet.above())
                && (level.getBlockState(feet).getBlock() instanceof DoorBlock || PathNavigation.passable(level, feet));
    }

    /** The block cell an entity's feet are in. */
    public static BlockPos feetCell(Entity e) {
        return BlockPos.containing(e.getX(), e.getY() + 0.2, e.getZ());
    }

    /** Nodes within r blocks sideways and dy up or down of the point. */
    public List<NavNode> nodesInBox(BlockPos at, int r, int dy) {
        List<NavNode> out = new ArrayList<>();
        if ((2L * r + 1) * (2L * r + 1) * (2L * dy + 1) < nodes.size()) {
            for (int x = at.getX() - r; x <= at.getX() + r; x++)
                for (int z = at.getZ() - r; z <= at.getZ() + r; z++)
                    for (int y = at.getY() - dy; y <= at.getY() + dy; y++) {
                        NavNode n = nodeAt(x, y, z);
                        if (n != null) out.add(n);
                    }
            return out;
        }
        for (NavNode n : nodes.values()) {
            if (Math.abs(n.x - at.getX()) <= r && Math.abs(n.z - at.getZ()) <= r
                    && Math.abs(n.feetY - at.getY()) <= dy) out.add(n);
        }
        return out;
    }

    private NavNode nearestWhere(BlockPos at, int r, int dy, Predicate<NavNode> ok) {
        NavNode best = null;
        double bestD = Double.MAX_VALUE;
        for (NavNode n : nodesInBox(at, r, dy)) {
            if (!ok.test(n)) continue;
            double d = n.feetPos().distSqr(at);
            if (d < bestD) { bestD = d; best = n; }
        }
        return best;
    }

    /** The nearest node within r blocks (any height within r). */
    public NavNode nearest(BlockPos at, int r) { return nearestWhere(at, r, r, n -> true); }

    public NavNode nearestRoutable(BlockPos at, int r, int dy) { return nearestWhere(at, r, dy, NavNode::isRoutable); }

    public NavNode nearestRoutable(BlockPos at, int r, int dy, Predicate<NavNode> also) {
        return nearestWhere(at, r, dy, n -> n.isRoutable() && also.test(n));
    }

    /** The nearest routable node not above the point's floor. */
    public NavNode nearestOnFloor(BlockPos at, int r, int dy) {
        return nearestWhere(at, r, dy, n -> n.isRoutable() && n.feetY <= at.getY());
    }

    /** Neighbours one step sideways and at most one block up or down. */
    public List<NavNode> neighbours(NavNode n) {
        List<NavNode> out = new ArrayList<>();
        int[][] d = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] s : d) for (int dy = -1; dy <= 1; dy++) {
            NavNode m = nodeAt(n.x + s[0], n.feetY + dy, n.z + s[1]);
            if (m != null) out.add(m);
        }
        return out;
    }

    public NavCells cells() { return new NavCells(this); }
}
