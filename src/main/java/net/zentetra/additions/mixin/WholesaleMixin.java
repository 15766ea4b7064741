/*
 * Hooks three MarketMemory methods. The lots argument of recordSale is rewritten at the method
 * head, so everything recordSale does afterwards uses the returned amount. payOut and payOutPlayer
 * are only observed at return, and their results reach the caller unchanged. Hook failures are
 * caught and ignored throughout.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.economy.MarketMemory;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.UUID;

import net.zentetra.additions.MerchantRepHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wholesale and payouts by standing. The lots recorded for a sale are passed through
 *  MerchantRepHooks.wholesaleLots, and the results of payOut and payOutPlayer are reported
 *  to MerchantRepHooks.paid. Any failure in the hooks leaves the original behaviour intact. */
@Mixin(value = MarketMemory.class, remap = false)
abstract class WholesaleMixin {

    /**
     * ordinal = 0 together with argsOnly picks the first double parameter of recordSale (UUID,
     * String, double, int, long), which is lots. The int and long arguments are left untouched.
     * The village and item arguments are captured to key the adjustment.
     */
    @ModifyVariable(
            method = "recordSale(Ljava/util/UUID;Ljava/lang/String;DIJ)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private double zentetraAdditions$wholesale(double lots,
                                                @Local(argsOnly = true) UUID village,
                                                @Local(argsOnly = true) String item) {
        try {
            return MerchantRepHooks.wholesaleLots(village, item, lots);
        } catch (RuntimeException | LinkageError ignored) {
            return lots; // never let us block a real sale
        }
    }

    /**
     * This injection is not cancellable, so it can only read the amount payOut returned. null is
     * passed as the player because payOut has no player argument.
     */
    @Inject(method = "payOut(Ljava/util/UUID;I)I", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$paid(UUID village, int asked,
                                         CallbackInfoReturnable<Integer> cir) {
        try {
            MerchantRepHooks.paid(village, null, asked, cir.getReturnValue());
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * This hook reports in the same way for player payouts and forwards the player argument to
     * paid.
     */
    @Inject(method = "payOutPlayer(Ljava/util/UUID;Ljava/util/UUID;I)I", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$paidPlayer(UUID village, UUID player, int asked,
                                               CallbackInfoReturnable<Integer> cir) {
        try {
            MerchantRepHooks.paid(village, player, asked, cir.getReturnValue());
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
