/*
 * Lets RawFoodLast swap the storage building picked for a food trip with a cooked food room. The
 * hook runs after selectStorage has made its choice and passes that choice on as the default. It
 * acts only for FetchFoodActivity instances and only when both the RAW_LAST and FOOD_ROOMS hook
 * groups are enabled. Any runtime or linkage failure keeps the base choice.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFoodActivity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.building.StorageBuilding;

import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a villager fetches food, redirect him to a cooked food room if
 * {@link RawFoodLast} offers one.
 *
 * Injects into {@code FetchFromStorageActivity.selectStorage} at RETURN; the
 * guard below keeps this to {@link FetchFoodActivity}.
 */
@Mixin(value = FetchFromStorageActivity.class, remap = false)
abstract class FoodTripRoomMixin {

    /**
     * The hook is on the shared base class, so it fires for every storage fetch; the type check
     * below filters it.
     */
    @Inject(
        method = "selectStorage",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void zentetraAdditions$cookedRoom(
        Activity.Context ctx,
        CallbackInfoReturnable<StorageBuilding> cir
    ) {
        try {
            // Only food trips, not other storage fetches.
            if (!((Object) this instanceof FetchFoodActivity)) return;
            // Both hook groups must be enabled; if either is off, the base choice is kept.
            if (!FoodHooks.ok(FoodHooks.Group.RAW_LAST)) return;
            if (!FoodHooks.ok(FoodHooks.Group.FOOD_ROOMS)) return;
            // The base result, which may be null, is passed in; a null answer keeps it.
            StorageBuilding better = RawFoodLast.cookedRoomInstead(ctx, cir.getReturnValue());
            if (better != null) cir.setReturnValue(better);
        } catch (RuntimeException | LinkageError ignored) {
            // A broken rooms read leaves the original trip alone.
        }
    }
}
