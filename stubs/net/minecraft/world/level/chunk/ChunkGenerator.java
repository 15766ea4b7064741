// Stand-in for Minecraft: ChunkGenerator (fills a chunk when it is first made; this one lays nothing, a flat world its layers).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class ChunkGenerator {
    /** Fills the chunk of the level, made just now. */
    public void fill(Level level, ChunkPos pos) {}
}
