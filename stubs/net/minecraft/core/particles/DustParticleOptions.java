// Stand-in for Minecraft: DustParticleOptions (a coloured dust particle of a given size).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(ResourceLocation.withDefaultNamespace("dust"));

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // The scale is stored as given; Minecraft clamps it to between 0.01 and 4.
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() { return DUST; }

    @Override
    public String toString() { return "dust " + color.x + " " + color.y + " " + color.z + " " + scale; }
}
