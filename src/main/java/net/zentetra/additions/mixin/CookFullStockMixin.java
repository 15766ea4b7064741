/*
 * Raises the Cook pantry's stock target for an item to the configured target scaled by the
 * pantry's stockScale. It works at the return of target and only raises. Both the COOK_FULL_STOCK
 * switch and the COOK_TARGET food-hook group must be on.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.cook.settings.CookSettings;

import net.minecraft.world.item.Item;
import net.zentetra.additions.Config;
import net.zentetra.additions.FoodHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Raises the pantry's stock target to at least the configured target scaled by stockScale. */
@Mixin(targets = "com.alex.test.village.villagers.cook.CookPlanner$Pantry", remap = false)
abstract class CookFullStockMixin {

    /**
     * The pantry's scale factor, applied to the configured target.
     */
    @Shadow(remap = false) private double stockScale;

    @Inject(method = "target", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$fullStock(CookSettings settings, Item item,
                                              CallbackInfoReturnable<Integer> cir) {
        try {
            if (!Config.on(Config.COOK_FULL_STOCK) || !FoodHooks.ok(FoodHooks.Group.COOK_TARGET)) return;
            int set = settings.stockTarget(item);
            if (set <= 0) return;            // no configured target: keep the stock one
            // Example: a configured 64 with stockScale 0.5 gives 32.
            int full = (int) Math.round(set * stockScale);
            // A stock target of 20 becomes 32, and a stock target of 40 stays 40.
            if (full > cir.getReturnValueI()) cir.setReturnValue(full);
        } catch (RuntimeException | LinkageError hookFault) {
            // keep the stock target
        }
    }
}
