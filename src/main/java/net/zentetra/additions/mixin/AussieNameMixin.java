/*
 * Runs at the head of the villager's ensureGivenName and, while the core's nameChecked flag is
 * still false, passes the entity to AussieHook.naming before the core's own naming runs. Errors
 * from the hook are swallowed.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.AussieHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands villagers that have not been named yet to {@link AussieHook} before the
 * core gives them a name.
 */
@Mixin(targets = "com.alex.test.entity.NpcEntity", remap = false)
abstract class AussieNameMixin {

    @Shadow(remap = false)
    private boolean nameChecked;

    @Inject(method = "ensureGivenName", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$aussie(CallbackInfo ci) {
        // already checked: nothing to do
        if (nameChecked) {
            return;
        }
        try {
            // this is the mixin instance, which at run time is the NpcEntity itself.
            AussieHook.naming(this);
        } catch (RuntimeException | LinkageError ignored) {
            // naming must never crash a villager
        }
    }
}
