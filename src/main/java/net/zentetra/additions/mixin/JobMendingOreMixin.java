/*
 * Wraps two calls inside the miner's block-breaking step. The first lets the original yield be
 * computed, then hands the yield state and its drop list to JobMending.metalOre. The second adds
 * whatever JobMending.takeMetalOreXp returns to the xp given to wearPickaxe. Each wrapper calls
 * its original operation exactly once. Only the JobMending calls are guarded, so errors from the
 * original calls still propagate.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.JobMending;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = MinerActivity.class, remap = false)
abstract class JobMendingOreMixin {

    @WrapOperation(
            method = "breakBlock",
            remap = false,
            require = 0,
            at = @At(value = "INVOKE",
                     remap = false,
                     target = "Lcom/alex/test/village/villagers/miner/behavior/MinerActivity;yieldOf(Lcom/alex/test/village/brain/Activity$Context;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;"))
    private List<ItemStack> zentetraAdditions$yield(Activity.Context ctx, BlockPos pos, BlockState state,
                                                     BlockState yieldState, ItemStack tool,
                                                     Operation<List<ItemStack>> original) {
        // The drops are computed before metalOre is called, so it sees the real list. The wrapper
        // then returns that same list object.
        List<ItemStack> out = original.call(ctx, pos, state, yieldState, tool);
        try {
            JobMending.metalOre(ctx.level(), yieldState, out);
        } catch (RuntimeException | LinkageError ignored) {}
        return out;
    }

    @WrapOperation(
            method = "breakBlock",
            remap = false,
            require = 0,
            at = @At(value = "INVOKE",
                     remap = false,
                     target = "Lcom/alex/test/village/villagers/miner/behavior/MinerActivity;wearPickaxe(Lcom/alex/test/village/brain/Activity$Context;I)V"))
    private void zentetraAdditions$wear(MinerActivity self, Activity.Context ctx, int xp,
                                         Operation<Void> original) {
        // This stays 0 if JobMending fails, so the original xp passes through. For example, xp 3
        // with an extra of 2 calls wearPickaxe with 5.
        int extra = 0;
        try {
            extra = JobMending.takeMetalOreXp();
        } catch (RuntimeException | LinkageError ignored) {}
        original.call(self, ctx, xp + extra);
    }
}
