// Stand-in for the host villages mod: ItemFrameTokenRegistry, which items are building tokens.
package com.alex.test.village.tokens;

import net.minecraft.world.item.ItemStack;

public class ItemFrameTokenRegistry {
    public static boolean isToken(ItemStack s) { return !s.isEmpty() && s.getItem() instanceof VillageTokenItem; }
}
