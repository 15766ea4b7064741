/*
 * Observes defenders abandoning monsters they can't reach. A HEAD hook on
 * GuardAlertSystem.giveUpUnreachable forwards the defender id, the monster and the current game
 * time to OutOfReach, then lets the target run unchanged.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.OutOfReach;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records in OutOfReach whenever a defender gives up on a monster it can't
 * reach, at the head of GuardAlertSystem.giveUpUnreachable. Nothing is
 * cancelled; require=0 lets a changed target degrade to a no-op.
 */
@Mixin(value = GuardAlertSystem.class, remap = false)
abstract class OutOfReachMixin {

    @Inject(method = "giveUpUnreachable",
            at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$gaveUp(Activity.Context ctx, UUID defender, LivingEntity monster, int retryTicks, CallbackInfo ci) {
        try {
            // Game time is passed rather than day time, giving a running tick count that changes
            // to the time of day don't reset. retryTicks is received but not forwarded.
            OutOfReach.gaveUp(defender, monster, ctx.level().getGameTime());
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
