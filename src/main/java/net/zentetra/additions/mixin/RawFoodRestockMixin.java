/*
 * Applies the raw-food-last rule to StorageSupplyRestocker's food restock. restockFood is
 * bracketed: tripStart at its head, then tripEnd and handBack on its return.
 * restockAfterStorageVisit also ends with handBack. The carried count and the shelf map are
 * swapped for RawFoodLast's versions only when those differ from the original. Every call to
 * FoodCatalog.baseTaste in the restocker is wrapped so raw items score last.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.supplies.StorageSupplyRestocker;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the raw-food-last rule to the storage food restock: corrected carried
 *  counts, raw stock left out of the shelf view, raw items ranked last, and the
 *  trip bookkeeping around each restock.
 *
 *  <p>Everything is guarded: on any fault the original restock stays untouched.</p> */
@Mixin(value = StorageSupplyRestocker.class, remap = false)
abstract class RawFoodRestockMixin {

    /** Replace the carried food count with the one corrected by the raw rule. */
    @Inject(method = "countCarriedFood", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$notRaw(Activity.Context ctx, CallbackInfoReturnable<Integer> cir) {
        try {
            // The corrected count is applied without the hook-group check the other hooks use, and
            // it is written back only when it differs.
            int n = RawFoodLast.correctedCarried(ctx, cir.getReturnValueI());
            if (n != cir.getReturnValueI()) cir.setReturnValue(n);
        } catch (RuntimeException | LinkageError ignored) {
            // The original count stands on a fault.
        }
    }

    /** Start of a food restock trip. */
    @Inject(method = "restockFood", at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$tripStart(Activity.Context ctx, StorageBuilding storage,
                                                     CallbackInfoReturnable<Integer> cir) {
        try {
            // Paired with tripEnd at the return of the same call. A RETURN injection runs only on
            // a normal return, so tripEnd does not run when restockFood throws.
            if (FoodHooks.ok(FoodHooks.Group.RAW_LAST)) RawFoodLast.tripStart(ctx);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** End of a food restock trip: close it and hand back. */
    @Inject(method = "restockFood", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$tripEnd(Activity.Context ctx, StorageBuilding storage,
                                                   CallbackInfoReturnable<Integer> cir) {
        try {
            if (FoodHooks.ok(FoodHooks.Group.RAW_LAST)) {
                // The trip is closed before the hand-back runs.
                RawFoodLast.tripEnd(ctx);
                RawFoodLast.handBack(ctx);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Rebuild the shelf food count without raw stock. */
    @Inject(method = "foodOnShelves", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$noRawBesideCooked(Activity.Context ctx, StorageBuilding storage,
                                                             StockReserves reserves, CallbackInfoReturnable<Map<Item, Integer>> cir) {
        try {
            if (!FoodHooks.ok(FoodHooks.Group.RAW_LAST)) return;
            Map<Item, Integer> shelves = cir.getReturnValue();
            // An identity test: the result is replaced only when withoutRaw hands back a different
            // map object.
            Map<Item, Integer> kept = RawFoodLast.withoutRaw(ctx, shelves);
            if (kept != shelves) cir.setReturnValue(kept);
        } catch (RuntimeException | LinkageError ignored) {
            // The original count stands on a fault.
        }
    }

    /** After a storage visit, hand back as after a restock. */
    @Inject(method = "restockAfterStorageVisit(Lcom/alex/test/village/brain/Activity$Context;"
            + "Lcom/alex/test/village/building/StorageBuilding;"
            + "Lcom/alex/test/village/villagers/tools/ProfessionToolRequirement;)I",
            at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$handBackOnVisit(Activity.Context ctx, StorageBuilding storage,
                                                           ProfessionToolRequirement req, CallbackInfoReturnable<Integer> cir) {
        try {
            if (FoodHooks.ok(FoodHooks.Group.RAW_LAST)) RawFoodLast.handBack(ctx);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    // ---------------------------------------------------------------- scoring

    /**
     * Raw items rank last wherever the restocker asks for an item's base taste.
     */
    @WrapOperation(method = "*", remap = false, require = 0,
            at = @At(value = "INVOKE",
                     target = "Lcom/alex/test/village/stats/FoodCatalog;baseTaste(Lnet/minecraft/world/item/Item;)F",
                     remap = false))
    private static float zentetraAdditions$rawLast(Item item, Operation<Float> op) {
        // The original taste is always computed, and the hook only lowers it.
        float v = op.call(item);
        try {
            // Needs the rule, the hook group and a raw item, e.g. a raw item of taste 2.0 becomes
            // -998.
            if (RawFoodLast.on() && FoodHooks.ok(FoodHooks.Group.RAW_LAST)
                    && RawFoodLast.isRawItem(item)) {
                // A large shift so any other item outranks it.
                v -= 1000f;
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return v;
    }
}
