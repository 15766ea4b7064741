/*
 * Couples two injections in the miner's torch-making activity through one per-instance flag. At
 * the head of smeltCharcoal, Charcoal.takeSaplingFuel tries to take sapling fuel from storage for
 * the furnace's table, and the outcome is stored in the flag. The next Math.ceil call inside
 * craftAtTable then returns 0 instead of the plank count and clears the flag. craftAtTable only
 * sees the saving if smeltCharcoal ran first on the same instance.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.CraftingStation;
import com.alex.test.village.building.StorageBuilding;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.Charcoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the miner's torch making burn saplings from storage as fuel.
 *
 * <p>At the start of {@code smeltCharcoal} saplings are taken as fuel if {@link Charcoal} can; the
 * next fuel-plank count in {@code craftAtTable} (its {@code Math.ceil}) is then zeroed.
 */
@Mixin(targets = "com.alex.test.village.villagers.miner.behavior.MakeTorchesActivity", remap = false)
public abstract class TorchFuelMixin {

    @Shadow(remap = false)
    private StorageBuilding storage;

    @Shadow(remap = false)
    private CraftingStation furnace;

    /**
     * True only after sapling fuel was actually taken; cleared by the first wrapped ceil
     * afterwards or overwritten by the next smeltCharcoal.
     */
    @Unique
    private boolean zentetraAdditions$saplingFuel;

    /** Takes saplings as fuel when possible and remembers it for the plank count. */
    @Inject(method = "smeltCharcoal", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$burnSaplings(Activity.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        try {
            // With no furnace there is no table to fuel, so the flag is set false without calling
            // Charcoal.
            zentetraAdditions$saplingFuel = furnace != null
                    && Charcoal.takeSaplingFuel(ctx, storage, furnace.table());
        } catch (RuntimeException | LinkageError ignored) {
            zentetraAdditions$saplingFuel = false;
        }
    }

    /** With saplings as fuel no planks are needed for fuel; the flag is used up once. */
    @WrapOperation(method = "craftAtTable", remap = false,
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;ceil(D)D", remap = false))
    private double zentetraAdditions$fuelPlanks(double fuelPlanks, Operation<Double> original) {
        // Every Math.ceil in craftAtTable is wrapped, so only the first one after a successful
        // take gives 0. For example, ceil(2.5) would mean 3 planks but yields 0; a second ceil in
        // the same call gives its usual result.
        if (zentetraAdditions$saplingFuel) {
            zentetraAdditions$saplingFuel = false;
            return 0;
        }
        return original.call(fuelPlanks);
    }
}
