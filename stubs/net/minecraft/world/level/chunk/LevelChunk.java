// Stand-in for Minecraft: LevelChunk (plain: a view of one 16x16 column of its level).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public ChunkPos getPos() { return pos; }
    public Level getLevel() { return level; }
    /** The column's sections from the bottom of the world up; null where nothing was ever placed. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = level.getSection(pos.x, i, pos.z);
        return out;
    }
    public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }
}
