/*
 * Calls CookFuel.enter with the context at the start of every CookActivity.doTick and
 * CookFuel.exit at each of its return statements. Whatever CookFuel sets up therefore holds only
 * while a tick runs.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.cook.behavior.CookActivity;

import net.zentetra.additions.CookFuel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets each {@link CookActivity} tick with {@link CookFuel#enter} and {@link CookFuel#exit}.
 */
@Mixin(value = CookActivity.class, remap = false)
abstract class CookTickMixin {

    @Inject(method = "doTick", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$enter(Activity.Context ctx,
            CallbackInfoReturnable<Activity.Status> cir) {
        CookFuel.enter(ctx);
    }

    @Inject(method = "doTick", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$exit(Activity.Context ctx,
            CallbackInfoReturnable<Activity.Status> cir) {
        // RETURN injections fire at return statements only, so a tick that throws does not reach
        // this call.
        CookFuel.exit();
    }
}
