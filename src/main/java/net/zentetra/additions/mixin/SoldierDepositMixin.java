/*
 * Three hooks on one FieldPickup tick work together through the held flag. The head hook resets
 * the flag and cancels a deposit already started. The count wrap sets the flag when it reports
 * zero. The return hook reads the flag to force carryingLoot back to true. The head, count and
 * return steps must happen in that order within a single tick, which keeps the flag from carrying
 * into the next tick.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.villagers.archer.behavior.FieldPickup;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.SoldierLoot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a soldier from taking picked-up loot to storage while SoldierLoot says
 * the loot is to be kept.
 *
 * A deposit already under way is cancelled, the depositable count is reported
 * as zero, and the loot stays marked as carried.
 */
@Mixin(value = FieldPickup.class, remap = false)
abstract class SoldierDepositMixin {

    /**
     * Set when this tick's depositable count was held back, so that
     * carryingLoot can be restored when the tick returns.
     */
    @Unique
    private boolean zentetraAdditions$held;

    /**
     * Forced to true at tick return after a held-back count, whatever value the tick itself left
     * here.
     */
    @Shadow(remap = false) private boolean carryingLoot;

    /**
     * Non-null while a deposit is under way. This hook only checks it and leaves cancel to clear
     * it.
     */
    @Shadow(remap = false) private DepositActivity deposit;

    @Shadow(remap = false) abstract void cancel(Activity.Context ctx);

    @Inject(method = "tick", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$stopTrip(Activity.Context ctx,
                                             CallbackInfoReturnable<Activity.Status> cir) {
        // The flag is reset first, so a flag left set by a tick that exited without reaching
        // RETURN does not carry over.
        zentetraAdditions$held = false;
        // A deposit already started while the loot is to be kept is cancelled.
        if (deposit != null && SoldierLoot.keepsLoot(ctx)) cancel(ctx);
    }

    @WrapOperation(
            method = "tick",
            remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/brain/DepositActivity;"
                            + "countDepositable(Lcom/alex/test/village/brain/Activity$Context;)I"))
    private int zentetraAdditions$notNow(Activity.Context ctx, Operation<Integer> original) {
        // When the loot need not be kept, the real count passes through unchanged and the flag
        // stays false.
        if (!SoldierLoot.keepsLoot(ctx)) return original.call(ctx);
        // Reporting nothing depositable keeps FieldPickup away from the chest.
        zentetraAdditions$held = true;
        // Zero is the count for an empty load, and the flag records that this zero is forced
        // rather than real.
        return 0;
    }

    /**
     * When the count was held back this tick, keep carryingLoot set so the
     * loot is still treated as carried.
     */
    @Inject(method = "tick", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$stillCarrying(Activity.Context ctx,
                                                  CallbackInfoReturnable<Activity.Status> cir) {
        // The flag is cleared at once, so carryingLoot is forced only on the tick whose count was
        // actually held back.
        if (zentetraAdditions$held) {
            zentetraAdditions$held = false;
            carryingLoot = true;
        }
    }
}
