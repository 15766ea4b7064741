// Stand-in for the host villages mod: LeafRewards (what a lumberjack gets from the leaves of a felled tree).
package com.alex.test.village.villagers.lumberjack.behavior;

import com.alex.test.village.brain.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LeafRewards {
    private int given;

    /** Rolls one leaf block's reward: a stick (1 in 50) or, from oak leaves, an apple (1 in 200). */
    void award(Activity.Context ctx, BlockState leaf) {
        float roll = ctx.level().random.nextFloat();
        if (leaf.is(Blocks.OAK_LEAVES) && roll < 0.005F) { if (addReward(ctx, new ItemStack(Items.APPLE))) given++; }
        else if (roll < 0.02F) { if (addReward(ctx, new ItemStack(Items.STICK))) given++; }
    }

    /** Into the lumberjack's inventory; false when it does not fit. */
    private static boolean addReward(Activity.Context ctx, ItemStack reward) { return ctx.npc().getInventory().addItem(reward); }
}
