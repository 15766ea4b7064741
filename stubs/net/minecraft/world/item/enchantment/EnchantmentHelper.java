// Stand-in for Minecraft: EnchantmentHelper (reads the enchantments on a stack and applies their effect amounts).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** The sum over the stack's enchantments of amount per level times level, or 0. */
    private static float total(ItemStack stack, DataComponentType<Float> type) {
        float sum = 0;
        for (var e : stack.getEnchantments().entrySet()) {
            Float per = e.getKey().value().effect(type);
            if (per != null) sum += per * e.getIntValue();
        }
        return sum;
    }

    public static boolean has(ItemStack stack, DataComponentType<?> type) {
        for (Holder<Enchantment> h : stack.getEnchantments().keySet()) {
            @SuppressWarnings("unchecked") DataComponentType<Float> t = (DataComponentType<Float>) type;
            if (h.value().effect(t) != null) return true;
        }
        return false;
    }

    /** Durability repaired by the experience: base times the repair multiplier (base when there is none). */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int base) {
        float m = total(stack, EnchantmentEffectComponents.REPAIR_WITH_XP);
        return m > 0 ? (int) (base * m) : base;
    }

    public static int processProjectileCount(ServerLevel level, ItemStack weapon, Entity shooter, int base) {
        return Math.max(0, base + (int) total(weapon, EnchantmentEffectComponents.PROJECTILE_COUNT));
    }

    public static float modifyCrossbowChargingTime(ItemStack weapon, LivingEntity user, float base) {
        return Math.max(0f, base - total(weapon, EnchantmentEffectComponents.CROSSBOW_CHARGE_TIME));
    }
}
