// Stand-in for the host villages mod: Blueprint (a building's blocks by offset from its origin; plain map; the
// blueprints a player may order: a tower).
package com.alex.test.village.villagers.builder.blueprint;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Blueprint {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public void set(BlockPos offset, BlockState state) { blocks.put(offset.immutable(), state); }

    /** The block wanted at this offset, or null outside the blueprint. */
    public BlockState stateAt(BlockPos offset) { return blocks.get(offset); }

    /** Offsets in build order. */
    public Iterable<BlockPos> offsets() { return blocks.keySet(); }

    /** The size of the box the blueprint fills: x, y, z. */
    public int[] size() {
        int[] s = new int[3];
        for (BlockPos o : blocks.keySet()) {
            s[0] = Math.max(s[0], o.getX() + 1);
            s[1] = Math.max(s[1], o.getY() + 1);
            s[2] = Math.max(s[2], o.getZ() + 1);
        }
        return s;
    }

    /** The host's blueprints a player may order built, by name: a tower is a column of eight stone bricks. */
    public static Blueprint named(String name) {
        if (!name.equals("tower")) return null;
        Blueprint b = new Blueprint();
        for (int y = 0; y < 8; y++) b.set(new BlockPos(0, y, 0), Blocks.STONE_BRICKS.defaultBlockState());
        return b;
    }
}
