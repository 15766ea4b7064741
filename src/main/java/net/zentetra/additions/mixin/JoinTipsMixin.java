/*
 * Overrides the client's join-tips switch, so that this mod's own join-tips option can turn the
 * tips off.
 */
package net.zentetra.additions.mixin;

import com.alex.test.ClientConfig;

import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientConfig.class, remap = false)
public abstract class JoinTipsMixin {

    @Inject(method = "showTips", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$serverTipsInstead(CallbackInfoReturnable<Boolean> cir) {
        try {
            // Setting a return value cancels showTips at its start and makes it return false. If
            // the option is unset, turned on, or throws IllegalStateException when read, the
            // original method decides.
            if (Config.ZENTETRA_JOIN_TIPS != null && !Config.ZENTETRA_JOIN_TIPS.get()) cir.setReturnValue(false);
        } catch (IllegalStateException ignored) {}
    }
}
