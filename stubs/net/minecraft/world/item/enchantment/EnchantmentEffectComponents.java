// Stand-in for Minecraft: EnchantmentEffectComponents (kinds of enchantment effect; each value is an amount per level).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public class EnchantmentEffectComponents {
    /** Durability repaired per experience point, as a multiplier (Mending). */
    public static final DataComponentType<Float> REPAIR_WITH_XP = new DataComponentType<>("minecraft:repair_with_xp");
    /** Extra projectiles per level (Multishot). */
    public static final DataComponentType<Float> PROJECTILE_COUNT = new DataComponentType<>("minecraft:projectile_count");
    /** Seconds taken off a crossbow's charge per level (Quick Charge). */
    public static final DataComponentType<Float> CROSSBOW_CHARGE_TIME = new DataComponentType<>("minecraft:crossbow_charge_time");
}
