// Stand-in for the host villages mod: ToolSelectionHelper (reads tools' items and enchantments).
package com.alex.test.village.villagers.tools;

import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ToolSelectionHelper {
    private ToolSelectionHelper() {}

    /** A tool any villager may pick up unless told otherwise: anything not empty. */
    public static boolean isUsableByDefault(ItemStack stack) { return stack != null && !stack.isEmpty(); }

    /** Higher is better: remaining durability plus enchantment levels. */
    public static long quality(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Long.MIN_VALUE;
        long q = stack.getMaxDamage() - stack.getDamageValue();
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        if (e != null) for (var en : e.entrySet()) q += 100L * en.getIntValue();
        return q;
    }

    /** True when the stack is a tool some profession needs for its work. */
    public static boolean isProfessionTool(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        for (Profession p : Profession.values())
            for (ProfessionToolRequirement r : ProfessionSupplyRules.toolRequirements(p))
                if (r.toolTag() != null && stack.is(r.toolTag())) return true;
        return false;
    }

    /** The level of one enchantment on the stack (0 when absent). */
    public static int effectiveEnchantmentLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        if (stack == null || stack.isEmpty()) return 0;
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        if (e == null) return 0;
        for (var en : e.entrySet())
            if (en.getKey().unwrapKey().map(k -> k.equals(key)).orElse(false)) return en.getIntValue();
        return 0;
    }
}
