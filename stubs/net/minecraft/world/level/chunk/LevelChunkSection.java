// Stand-in for Minecraft: LevelChunkSection (plain: the states of a 16x16x16 cube; unset blocks are air).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Map<Integer, BlockState> states = new HashMap<>();

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states.get(index(x, y, z));
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /** Sets the state and returns the one that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = state.isAir() ? states.remove(index(x, y, z)) : states.put(index(x, y, z), state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }
    public boolean hasOnlyAir() { return states.isEmpty(); }
    public PalettedContainer<BlockState> getStates() {
        return new PalettedContainer<>(new java.util.HashSet<>(states.values()),
                states.size() < 4096 ? Blocks.AIR.defaultBlockState() : null);
    }
}
