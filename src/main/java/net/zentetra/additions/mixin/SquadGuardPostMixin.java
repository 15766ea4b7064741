/*
 * Two independent hooks on GuardPostPatrol. A TAIL hook on leaveArea trims the shadowed pause, and
 * a HEAD hook on tick ends the patrol early for a defender that patrols a squad zone. Each hook
 * checks its own condition on every call and leaves the original behaviour in place when that
 * condition fails or throws.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPostPatrol;
import com.alex.test.village.villagers.guard.settings.GuardSettings;

import net.zentetra.additions.Config;
import net.zentetra.additions.DefenderSquads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the guard post rotation for squads.
 *
 * With squad posts on, the pause left when leaving an area is capped, and a
 * defender that patrols a squad zone drops out of the post rotation at once.
 */
@Mixin(value = GuardPostPatrol.class, remap = false)
abstract class SquadGuardPostMixin {

    /**
     * The remaining pause in ticks, which is only ever lowered here and never raised.
     */
    @Shadow(remap = false) private int pause;

    /**
     * Caps the remaining pause at 20 ticks when the area is left.
     */
    @Inject(method = "leaveArea", at = @At("TAIL"), remap = false, require = 0)
    private void zentetraAdditions$moveOn(CallbackInfo ci) {
        try {
            // This runs after leaveArea has set pause, so the cap sees its final value; for
            // example, 100 becomes 20 and 5 stays 5.
            if (Config.on(Config.SQUAD_POSTS)) pause = Math.min(pause, 20);
        } catch (RuntimeException | LinkageError ignored) {
            // a longer pause is not a crash.
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$zoneInstead(Activity.Context ctx, GuardSettings settings,
                                                int combatCooldown,
                                                CallbackInfoReturnable<Activity.Status> cir) {
        try {
            if (!DefenderSquads.patrolsZone(ctx)) return;
            ((GuardPostPatrol) (Object) this).cancel(ctx);
            // Returning DONE after cancel skips the rest of tick, so the post rotation does not
            // run for this defender.
            cir.setReturnValue(Activity.Status.DONE);
        } catch (RuntimeException | LinkageError ignored) {
            // the regular rotation is not ideal, but it is safe.
        }
    }
}
