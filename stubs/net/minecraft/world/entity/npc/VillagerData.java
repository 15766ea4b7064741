// Stand-in for Minecraft: VillagerData (plain: a profession name and a level).
package net.minecraft.world.entity.npc;

public record VillagerData(String profession, int level) {
    public int getLevel() { return level; }
}
