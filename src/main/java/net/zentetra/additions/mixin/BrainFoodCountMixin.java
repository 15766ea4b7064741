/*
 * Brackets each call of VillagerBrain.carriedFoodCount with RawFoodLast.realCountStart and
 * realCountEnd. The start is sent only while the BRAIN_COUNT group is enabled, but the end is sent
 * on every return, so RawFoodLast can see an end with no matching start.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;

import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the span of {@code carriedFoodCount} for {@link RawFoodLast}, so it
 * knows when the brain counts carried food.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class BrainFoodCountMixin {

    @Inject(method = "carriedFoodCount", at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$realStart(Activity.Context ctx,
            CallbackInfoReturnable<Integer> cir) {
        try {
            if (FoodHooks.ok(FoodHooks.Group.BRAIN_COUNT)) {
                RawFoodLast.realCountStart();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Inject(method = "carriedFoodCount", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$realEnd(Activity.Context ctx,
            CallbackInfoReturnable<Integer> cir) {
        try {
            // A RETURN injection does not run when carriedFoodCount exits by throwing, so such a
            // call leaves its start unmatched.
            RawFoodLast.realCountEnd();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
