// Stand-in for the host villages mod: Blueprint (a building's blocks by offset from its origin; plain map).
package com.alex.test.village.villagers.builder.blueprint;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class Blueprint {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public void set(BlockPos offset, BlockState state) { blocks.put(offset.immutable(), state); }

    /** The block wanted at this offset, or null outside the blueprint. */
    public BlockState stateAt(BlockPos offset) { return blocks.get(offset); }

    /** Offsets in build order. */
    public Iterable<BlockPos> offsets() { return blocks.keySet(); }
}
