// Stand-in for Minecraft: Tier (a tool material: its durability and attack bonus).
package net.minecraft.world.item;

public interface Tier {
    int getUses();
    float getAttackDamageBonus();
}
