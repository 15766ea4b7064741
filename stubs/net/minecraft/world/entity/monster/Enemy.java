// Stand-in for Minecraft: Enemy (marks hostile mobs).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
