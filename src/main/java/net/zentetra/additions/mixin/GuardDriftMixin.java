/*
 * Overrides the guard's partner-drift check at its return so that GuardDrift can clear a positive
 * result. A false result is never changed. Any runtime or linkage failure keeps the base answer.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.GuardActivity;

import net.zentetra.additions.GuardDrift;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A drift check measures how far the guard has walked from his partner. This
 * lets {@link GuardDrift} excuse a guard from it.
 */
@Mixin(value = GuardActivity.class, remap = false)
abstract class GuardDriftMixin {

    @Inject(method = "hasDriftedFromPartner", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$drift(
        Activity.Context ctx,
        CallbackInfoReturnable<Boolean> cir
    ) {
        try {
            // ignore is asked only when the base check found drift.
            if (cir.getReturnValueZ() && GuardDrift.ignore(ctx)) cir.setReturnValue(false);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
