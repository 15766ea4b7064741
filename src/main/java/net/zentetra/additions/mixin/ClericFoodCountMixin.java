/*
 * The carried-food counts taken in the cleric activity's spareFood and beginVisit are wrapped so
 * that both go through one helper. When FoodHooks allows the BRAIN_COUNT group, that helper
 * brackets the count call with RawFoodLast.realCountStart and realCountEnd, so whatever
 * RawFoodLast does during that window applies to these two counts. The start and end calls are
 * kept paired by the try/finally in the helper.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Raw food last, cleric half: the carried-food counts in the cleric's
 * {@code spareFood} and {@code beginVisit} are taken as real counts through
 * {@link RawFoodLast}.
 */
@Mixin(targets = "com.alex.test.village.villagers.cleric.behavior.ClericActivity", remap = false)
abstract class ClericFoodCountMixin {

    @WrapOperation(
            method = "spareFood",
            at = @At(value = "INVOKE",
                    target = "Lcom/alex/test/village/villagers/supplies/StorageSupplyRestocker;countCarriedFood(Lcom/alex/test/village/brain/Activity$Context;)I",
                    remap = false),
            remap = false, require = 0)
    private static int zentetraAdditions$realSpare(Activity.Context ctx,
                                                    Operation<Integer> original) {
        // This wrapper is static to match the static spareFood, while the beginVisit wrapper below
        // is an instance method for the same reason.
        return zentetraAdditions$real(ctx, original);
    }

    @WrapOperation(
            method = "beginVisit",
            at = @At(value = "INVOKE",
                    target = "Lcom/alex/test/village/villagers/supplies/StorageSupplyRestocker;countCarriedFood(Lcom/alex/test/village/brain/Activity$Context;)I",
                    remap = false),
            remap = false, require = 0)
    private int zentetraAdditions$realVisit(Activity.Context ctx,
                                             Operation<Integer> original) {
        return zentetraAdditions$real(ctx, original);
    }

    /** Runs the original count between realCountStart and realCountEnd when the hook group is enabled. */
    private static int zentetraAdditions$real(Activity.Context ctx,
                                               Operation<Integer> original) {
        // real records whether the window was opened, so realCountEnd is only called to close a
        // window that realCountStart opened.
        boolean real = false;
        try {
            real = FoodHooks.ok(FoodHooks.Group.BRAIN_COUNT);
            if (real) {
                // If realCountStart throws after real was set, the exception is caught here and
                // realCountEnd still runs in the finally below.
                RawFoodLast.realCountStart();
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // count as before
        }
        try {
            // The count itself runs outside any catch, so its own exceptions reach the caller, but
            // only after the finally has closed the window.
            return original.call(ctx);
        } finally {
            if (real) {
                try {
                    // A failure here is swallowed, so it cannot replace the count being returned
                    // or an exception already thrown by the count.
                    RawFoodLast.realCountEnd();
                } catch (RuntimeException | LinkageError ignoredEx) {
                    // the count result is returned regardless
                }
            }
        }
    }
}
