// Stand-in for the host villages mod: TreeStructure (a tree's trunk and leaves as found in the level; plain scan).
package com.alex.test.village.villagers.lumberjack.data;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;

public class TreeStructure {
    private final BlockPos base;
    private final List<BlockPos> logs;
    private final List<BlockPos> leaves;

    public TreeStructure(BlockPos base, List<BlockPos> logs, List<BlockPos> leaves) {
        this.base = base; this.logs = List.copyOf(logs); this.leaves = List.copyOf(leaves);
    }

    public BlockPos base() { return base; }
    public List<BlockPos> logs() { return logs; }
    public List<BlockPos> leaves() { return leaves; }

    /** A 2x2 trunk: a log beside the base too. */
    public boolean twoByTwo() { return logs.contains(base.east()) && logs.contains(base.south()); }

    /** The trunk going up from base (with a 2x2 trunk's other columns) and the leaves within 2 of its top. */
    public static TreeStructure scan(ServerLevel level, BlockPos base) {
        List<BlockPos> logs = new ArrayList<>();
        List<BlockPos> leaves = new ArrayList<>();
        BlockPos top = base;
        for (BlockPos column : List.of(base, base.east(), base.south(), base.east().south())) {
            if (!column.equals(base) && !level.getBlockState(column).is(BlockTags.LOGS)) continue;
            for (BlockPos p = column; level.getBlockState(p).is(BlockTags.LOGS) && logs.size() < 256; p = p.above()) {
                logs.add(p);
                if (p.getY() > top.getY()) top = p;
            }
        }
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = top.offset(dx, dy, dz);
                    if (level.getBlockState(p).is(BlockTags.LEAVES)) leaves.add(p);
                }
        return new TreeStructure(base, logs, leaves);
    }
}
