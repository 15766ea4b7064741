/*
 * Clerics are handled like guards for armor in NpcEntity while CLERIC_ARMOR is on. For a cleric,
 * stowArmorUnlessGuard is cancelled at its start, and the isGuardLike check inside hurtArmor and
 * hurtHelmet answers true. Both hooks read the config on each call, so switching it off restores
 * the target behavior.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;

import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cleric armor: with {@code CLERIC_ARMOR} on, clerics keep their armor instead
 * of stowing it, and their armor is treated like a guard's when it is damaged.
 */
@Mixin(value = NpcEntity.class, remap = false)
abstract class ClericArmorMixin {

    /** Clerics keep their armor on. */
    @Inject(method = "stowArmorUnlessGuard", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void zentetraAdditions$clericKeepsArmor(CallbackInfo ci) {
        try {
            // The config is checked before the profession, so with the option off getProfession is
            // not called.
            if (Config.on(Config.CLERIC_ARMOR)
                    && ((NpcEntity) (Object) this).getProfession() == Profession.CLERIC) {
                ci.cancel();
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // armor keeps being stowed, as before
        }
    }

    /** In hurtArmor and hurtHelmet a cleric counts as guard-like. */
    @Redirect(method = {"hurtArmor", "hurtHelmet"},
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/villagers/core/Profession;isGuardLike()Z",
                    remap = false),
            remap = false, require = 0)
    private boolean zentetraAdditions$clericArmorWears(Profession profession) {
        try {
            // The cleric comparison comes first, so the config is read only for clerics.
            if (profession == Profession.CLERIC && Config.on(Config.CLERIC_ARMOR)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // fall through to the original check
        }
        // This line runs for every other profession and after any failure, so the redirect never
        // changes the answer for non-clerics.
        return profession.isGuardLike();
    }
}
