/*
 * Three hooks give BlacksmithCharcoal a say in the blacksmith activity. hasWork's answer can be
 * raised to true, each doTick first asks it for a status, and doStop tells it to stop, so any
 * charcoal job it holds ends with the activity. Each hook swallows runtime and linkage errors and
 * leaves the core behaviour in place.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;

import net.zentetra.additions.BlacksmithCharcoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the blacksmith charcoal work from {@link BlacksmithCharcoal}: it can add
 * work, take over the tick while it runs, and is stopped with the activity.
 */
@Mixin(value = BlacksmithActivity.class, remap = false)
abstract class BlacksmithCharcoalMixin {

    @Inject(method = "hasWork", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$charcoalWork(Activity.Context ctx,
                                                        CallbackInfoReturnable<Boolean> cir) {
        try {
            // wants receives the core answer. Only a true from wants changes the result, so a core
            // true is never turned to false here.
            if (BlacksmithCharcoal.wants(ctx, cir.getReturnValueZ())) {
                cir.setReturnValue(true);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$charcoalTick(Activity.Context ctx,
                                                  CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // A non-null status cancels the core tick and is returned as it is. null lets the core
            // doTick run normally.
            Activity.Status s = BlacksmithCharcoal.tick(ctx);
            if (s != null) {
                cir.setReturnValue(s);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Inject(method = "doStop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$charcoalStop(Activity.Context ctx, CallbackInfo ci) {
        try {
            // Runs at HEAD, before the body of the core's doStop.
            BlacksmithCharcoal.stop(ctx);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
