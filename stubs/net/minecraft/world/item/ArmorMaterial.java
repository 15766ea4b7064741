// Stand-in for Minecraft: ArmorMaterial (plain: defence per armour type, toughness).
package net.minecraft.world.item;

import java.util.Map;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, float toughness) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }
}
