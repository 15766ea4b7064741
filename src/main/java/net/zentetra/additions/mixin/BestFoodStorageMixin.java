/*
 * After hasFoodItMayTake answers true, and only while the RAW_LAST food group is enabled,
 * RawFoodLast.skipRawOnlyRoom may turn that answer to false. A false answer is never changed to
 * true.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.building.StorageBuilding;

import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link RawFoodLast} reject a storage whose takeable food should be
 * skipped, so the villager looks elsewhere.
 */
@Mixin(value = FetchFromStorageActivity.class, remap = false)
abstract class BestFoodStorageMixin {

    @Inject(method = "hasFoodItMayTake", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void zentetraAdditions$cookedRoom(Activity.Context ctx, StorageBuilding storage,
                                                      CallbackInfoReturnable<Boolean> cir) {
        try {
            // The core result is checked first, so storages it already rejected skip the FoodHooks
            // and RawFoodLast lookups.
            if (cir.getReturnValueZ() && FoodHooks.ok(FoodHooks.Group.RAW_LAST)
                    && RawFoodLast.skipRawOnlyRoom(ctx, storage)) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // an additive check must never break the storage scan
        }
    }
}
