// Stand-in for Minecraft: Saddleable.
package net.minecraft.world.entity;

public interface Saddleable {
    boolean isSaddled();
}
