// Stand-in for Minecraft: ParticleTypes (the particles the project shows).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/**
 * These are unregistered objects built from a name; Minecraft registers each in its particle type
 * registry and defines many more.
 */
public final class ParticleTypes {
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(ResourceLocation.withDefaultNamespace("campfire_cosy_smoke"));
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType(ResourceLocation.withDefaultNamespace("composter"));
    public static final SimpleParticleType END_ROD = new SimpleParticleType(ResourceLocation.withDefaultNamespace("end_rod"));
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(ResourceLocation.withDefaultNamespace("happy_villager"));
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(ResourceLocation.withDefaultNamespace("large_smoke"));
    public static final SimpleParticleType POOF = new SimpleParticleType(ResourceLocation.withDefaultNamespace("poof"));
    public static final SimpleParticleType SOUL = new SimpleParticleType(ResourceLocation.withDefaultNamespace("soul"));
    public static final SimpleParticleType WITCH = new SimpleParticleType(ResourceLocation.withDefaultNamespace("witch"));

    private ParticleTypes() {}
}
