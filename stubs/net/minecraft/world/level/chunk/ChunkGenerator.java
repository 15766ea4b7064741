// Stand-in for Minecraft: ChunkGenerator (what would fill new chunks; nothing is generated here).
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
