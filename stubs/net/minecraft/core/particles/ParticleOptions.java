// Stand-in for Minecraft: ParticleOptions (what particle to show, with its settings).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
