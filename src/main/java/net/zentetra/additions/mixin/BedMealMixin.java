/*
 * Runs after VillagerBrain.bedFoodTopUp returns. Only when the core returned no activity and its
 * fetch-failure cooldown is zero may it replace the null result with FetchFoodActivity.topUp(). It
 * reads and writes the core's bedTopUpTriedAt as the last-attempt time. require = 0 keeps the game
 * loading if the target is absent.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFoodActivity;
import com.alex.test.village.brain.VillagerBrain;

import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bed-meals: when {@code bedFoodTopUp} found nothing to do, a villager that
 * {@link RawFoodLast} says wants a proper meal starts a food top-up, at most
 * once every ten minutes.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class BedMealMixin {

    @Shadow(remap = false) private long bedTopUpTriedAt;

    @Shadow(remap = false) private int fetchFailCooldown;

    @Inject(method = "bedFoodTopUp", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$properMeal(Activity.Context ctx, String reason,
                                               CallbackInfoReturnable<Activity> cir) {
        try {
            if (cir.getReturnValue() != null || fetchFailCooldown > 0) {
                return; // vanilla had something, or the fetch failure cooldown runs
            }
            long now = ctx.level().getGameTime();
            // Long.MIN_VALUE means never tried, and checking it first keeps now minus it from
            // overflowing. Otherwise 12000 ticks, ten minutes, must pass. Example: tried at 5000,
            // a request at 16000 is refused and one at 17000 goes ahead.
            if (bedTopUpTriedAt != Long.MIN_VALUE && now - bedTopUpTriedAt < 12000L) {
                return;
            }
            if (!RawFoodLast.bedMealWanted(ctx)) {
                return;
            }
            // Stamped before starting, so even if bedMealStarted throws, the next try still waits
            // ten minutes.
            bedTopUpTriedAt = now;
            RawFoodLast.bedMealStarted(ctx, reason);
            cir.setReturnValue(FetchFoodActivity.topUp());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
