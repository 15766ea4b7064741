// Stand-in for Minecraft: Biome (plain: a biome's temperature, which decides snow).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public static final Biome PLAINS = new Biome(0.8f);

    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }

    public boolean coldEnoughToSnow(BlockPos pos) { return temperature < 0.15f; }
}
