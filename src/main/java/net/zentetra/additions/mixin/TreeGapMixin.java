/*
 * Adds a spacing check to ChopTreeActivity.plantSpot. Just before the method first iterates the
 * spot's positions, TreeGap.tooClose judges the whole spot against the village manager. If the
 * spot is too close, plantSpot returns 0 at once.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.lumberjack.behavior.ChopTreeActivity;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.TreeGap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rejects a planting spot in {@code ChopTreeActivity.plantSpot} that {@link TreeGap} finds too
 * close, before the spot's positions are walked.
 */
@Mixin(value = ChopTreeActivity.class, remap = false)
abstract class TreeGapMixin {

    /**
     * ordinal = 0 targets the first Collection.iterator call in plantSpot, so the check runs once
     * per call, before any position is examined.
     */
    @Inject(method = "plantSpot", remap = false, cancellable = true, at = @At(
            value = "INVOKE", ordinal = 0,
            target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"))
    private void zentetraAdditions$gap(Activity.Context ctx, BlockState sapling,
            Collection<BlockPos> spot, BlockPos anchor, CallbackInfoReturnable<Integer> cir) {
        try {
            if (TreeGap.tooClose(ctx.mgr(), spot)) cir.setReturnValue(0);
        } catch (RuntimeException | LinkageError ignored) {
            //  On failure the stock check runs.
        }
    }
}
