// Stand-in for Minecraft: LevelChunk (plain: a view of one 16x16 column of its level).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    /** The column's sections from the bottom of the world up; null where nothing was ever placed. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = level.getSection(pos.x, i, pos.z);
        return out;
    }
}
