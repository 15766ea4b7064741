/*
 * Clamps the value returned by RanchBuilding.capacityPerSpecies down to ButcherHerd's cap, and
 * leaves it alone when the cap is off.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.building.RanchBuilding;

import net.zentetra.additions.ButcherHerd;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lowers the ranch's per-species capacity to the butcher herd cap when that cap is on. */
@Mixin(value = RanchBuilding.class, remap = false)
abstract class RanchCapMixin {

    /**
     * require = 0 lets the game load even when the target method is not found.
     */
    @Inject(method = "capacityPerSpecies", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$cap(CallbackInfoReturnable<Integer> cir) {
        try {
            if (!ButcherHerd.capOn()) return;
            int cap = ButcherHerd.cap();
            // Only lowers the value, e.g. base 12 with cap 8 gives 8, while base 5 stays 5.
            if (cir.getReturnValueI() > cap) cir.setReturnValue(cap);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
