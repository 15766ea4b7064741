// Stand-in for the host villages mod: GuardSwordUtils (a sword's attack damage by its tier).
package com.alex.test.village.villagers.guard;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class GuardSwordUtils {
    private GuardSwordUtils() {}

    /** Vanilla sword base damage (hand: 1). */
    public static float attackDamage(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 1F;
        if (stack.is(Items.NETHERITE_SWORD)) return 8F;
        if (stack.is(Items.DIAMOND_SWORD)) return 7F;
        if (stack.is(Items.IRON_SWORD)) return 6F;
        if (stack.is(ItemTags.SWORDS)) return 4F;
        return 1F;
    }
}
