// Stand-in for Minecraft: Npc, the mark of a villager-like entity (monsters go for these and for players).
package net.minecraft.world.entity.npc;

public interface Npc {
}
