/*
 * Adds two hooks to FetchFoodActivity.transact. RawFoodLast hears when each transact starts and
 * ends, and only when the RAW_LAST group is enabled in FoodHooks. Inside transact, a storage
 * restock that yields nothing can be replaced by whatever RawFoodLast.whenRestockRefused returns,
 * when MEAL_FALLBACK is enabled. Errors from either group are swallowed, and the base result
 * stands.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * feature-group: rawLast, two legs.
 *
 * leg 1: RawFoodLast is told when a fetch-food transaction starts and ends.
 *
 * leg 2: when the storage restock yields nothing, RawFoodLast gets a chance to supply a meal
 * instead.
 */
@Mixin(value = com.alex.test.village.brain.FetchFoodActivity.class, remap = false)
abstract class FetchFoodTripMixin {

    /**
     * Runs at HEAD, so RawFoodLast knows a trip is open before the restock wrap inside transact
     * can call it.
     */
    @Inject(method = "transact", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$start(Activity.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        // The group check sits inside the try, so an error from FoodHooks is swallowed as well.
        try { if (FoodHooks.ok(FoodHooks.Group.RAW_LAST)) RawFoodLast.fetchTripStart(ctx); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Fires on every normal return from transact, so each start is matched by an end unless
     * transact throws.
     */
    @Inject(method = "transact", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$end(Activity.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        // Closes what fetchTripStart opened for this context.
        try { if (FoodHooks.ok(FoodHooks.Group.RAW_LAST)) RawFoodLast.fetchTripEnd(ctx); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * wraps restockFood inside transact: a result of 0 or less from a known storage is handed to
     * RawFoodLast.whenRestockRefused when the meal fallback group is enabled.
     */
    @WrapOperation(method = "transact", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/supplies/StorageSupplyRestocker;restockFood(Lcom/alex/test/village/brain/Activity$Context;Lcom/alex/test/village/building/StorageBuilding;)I"))
    private int zentetraAdditions$mealWhenRefused(Activity.Context ctx,
                                                    com.alex.test.village.building.StorageBuilding storage,
                                                    Operation<Integer> original) {
        // The original restock always runs first, and its exceptions are not caught here.
        int n = original.call(ctx, storage);
        // A positive count, or no storage to ask, keeps the original result.
        if (n > 0 || storage == null) return n;
        try {
            // With the group off, the 0 or negative result is passed on unchanged.
            if (!FoodHooks.ok(FoodHooks.Group.MEAL_FALLBACK)) return n;
            // RawFoodLast's count becomes transact's restock result; e.g. an empty restock of 0
            // may become 1 if a meal is supplied.
            return RawFoodLast.whenRestockRefused(ctx, storage);
        } catch (RuntimeException | LinkageError ignored) {
            // If the fallback fails, transact sees the original empty result.
            return n;
        }
    }
}
