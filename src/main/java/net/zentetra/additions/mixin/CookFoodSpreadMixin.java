/*
 * Lets CookFoodSpread override the storage a Cook deposits into. It hooks the return of
 * selectStorage, so it sees the stock pick and replaces it only when a different one is offered.
 * Other professions and a disabled FOOD_ROOMS group leave the stock pick alone.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.core.Profession;

import net.zentetra.additions.CookFoodSpread;
import net.zentetra.additions.FoodHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the Cook deposit food into the storage CookFoodSpread picks instead of the
 *  stock choice, when it picks one. */
@Mixin(value = DepositActivity.class, remap = false)
abstract class CookFoodSpreadMixin {

    /** require = 0: if the target changes, this injector is skipped instead of failing. */
    @Inject(method = "selectStorage", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private void zentetraAdditions$spread(Activity.Context ctx,
                                           CallbackInfoReturnable<StorageBuilding> cir) {
        try {
            // Only Cooks are affected. Every other profession keeps the stock deposit target.
            if (ctx.npc().getProfession() != Profession.COOK) return;
            if (!FoodHooks.ok(FoodHooks.Group.FOOD_ROOMS)) return;
            // The stock pick, which may be null, is handed in so CookFoodSpread can weigh it.
            StorageBuilding better = CookFoodSpread.roomFor(ctx, cir.getReturnValue());
            if (better != null) cir.setReturnValue(better);
        } catch (RuntimeException | LinkageError hookFault) {
            // keep the stock choice
        }
    }
}
