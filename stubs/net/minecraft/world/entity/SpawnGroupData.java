// Stand-in for Minecraft: SpawnGroupData (data shared by mobs spawned together).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
