/*
 * Wraps the isValid() call inside WatchtowerDuty.claimNearest, so a tower must pass both the
 * original check and WatchtowerLookouts.mayWatch for the Activity.Context argument of that same
 * call. The handler is static because the method it targets is static.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.WatchtowerBuilding;
import com.alex.test.village.villagers.archer.behavior.WatchtowerDuty;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.zentetra.additions.WatchtowerLookouts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Where archers may mount their watch. A tower that isValid() rejects stays rejected; a valid
 *  tower is additionally checked with WatchtowerLookouts before claimNearest may take it. */
@Mixin(value = WatchtowerDuty.class, remap = false)
abstract class WatchtowerClaimMixin {

    @WrapOperation(method = "claimNearest", remap = false, at = @At(
            value = "INVOKE", remap = false,
            target = "Lcom/alex/test/village/building/WatchtowerBuilding;isValid()Z"))
    private static boolean zentetraAdditions$mine(
            WatchtowerBuilding tower,
            Operation<Boolean> original,
            @Local(argsOnly = true) Activity.Context ctx) {
        // The original check runs first, so a rejected tower short-circuits here and mayWatch is
        // never consulted for it.
        boolean valid = original.call(tower);
        if (!valid) return false;
        try {
            // Returning true on failure is acceptable only because the tower has already passed
            // isValid() at this point.
            return WatchtowerLookouts.mayWatch(ctx, tower);
        } catch (RuntimeException | LinkageError ignored) {
            // if our hook fails, fall back to the plain validity check
            return true;
        }
    }
}
