// Stand-in for Minecraft: NeutralMob.
package net.minecraft.world.entity;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    default boolean isAngry() { return getRemainingPersistentAngerTime() > 0; }
}
