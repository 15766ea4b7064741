// Stand-in for the host villages mod: ItemLossLog, items a villager could not keep or store are
// dropped in the world and written in its diary (plain).
package com.alex.test.village.brain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class ItemLossLog {
    private ItemLossLog() {}

    /** Drops the stack at {@code pos} and notes why in the villager's diary. */
    public static void pop(Activity.Context ctx, BlockPos pos, ItemStack stack, String why) {
        if (stack == null || stack.isEmpty()) return;
        ctx.level().addFreshEntity(new ItemEntity(ctx.level(), pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, stack.copy()));
        ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " DROP " + stack.getCount() + " "
                + stack.getHoverName().getString() + " at " + pos.toShortString() + ": " + why);
    }
}
