/*
 * Runs before WallSleepSpots.pick and lets TownHallBeds supply the sleep spot. A non-null spot
 * cancels pick and becomes its result, while null lets the stock search run as usual.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WallSleepSpots;

import net.zentetra.additions.TownHallBeds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Offers a sleep spot from {@link TownHallBeds} before {@code WallSleepSpots.pick} chooses its
 * own.
 */
@Mixin(value = WallSleepSpots.class, remap = false)
abstract class TownHallBedsMixin {

    @Inject(method = "pick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zentetraAdditions$townHall(Activity.Context ctx,
            CallbackInfoReturnable<WallSleepSpots.Spot> cir) {
        try {
            WallSleepSpots.Spot s = TownHallBeds.pick(ctx);
            // Setting the return value in a cancellable HEAD hook ends pick before any of its own
            // body runs.
            if (s != null) cir.setReturnValue(s);
        } catch (RuntimeException | LinkageError ignored) {
            //  On failure the stock choice runs.
        }
    }
}
