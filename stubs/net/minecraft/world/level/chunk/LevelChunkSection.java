// Stand-in for Minecraft: LevelChunkSection (plain: the states of a 16x16x16 cube, one slot a block; unset blocks are air).
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** The states by index; null is air. */
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /** Sets the state and returns the one that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state.isAir() ? null : state;
        nonAir += (states[i] == null ? 0 : 1) - (old == null ? 0 : 1);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }
    public boolean hasOnlyAir() { return nonAir == 0; }
    public PalettedContainer<BlockState> getStates() {
        Set<BlockState> values = new HashSet<>();
        for (BlockState s : states) if (s != null) values.add(s);
        return new PalettedContainer<>(values, nonAir < 4096 ? Blocks.AIR.defaultBlockState() : null);
    }
}
