/*
 * Forces GuardAlertSystem.hasEmergencyForGuard to answer true for a guard rallied by the horn or
 * needed by a squad mate. Setting the return value on this cancellable head injection skips the
 * original check, and otherwise the original runs unchanged.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.zentetra.additions.RallyHorn;
import net.zentetra.additions.SquadAid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A guard counts as having an emergency when he is rallied by the horn or when
 * a squad mate needs aid.
 */
@Mixin(value = GuardAlertSystem.class, remap = false)
abstract class RallyEmergencyMixin {

    /**
     * At the head, the horn test runs first and short-circuits the squad-aid test, and a true
     * answer means the base predicate never runs for that guard.
     */
    @Inject(method = "hasEmergencyForGuard", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zentetraAdditions$rally(Activity.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Leave the base predicate alone if there is nothing for us to add.
            if (RallyHorn.isRallied(ctx.npc()) || SquadAid.needed(ctx)) {
                cir.setReturnValue(true);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // On a fault the base result stands.
        }
    }
}
