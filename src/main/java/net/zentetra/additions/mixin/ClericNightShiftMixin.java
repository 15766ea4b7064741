/*
 * Makes the Cleric work the night shift whenever the config switch is on, by settling
 * worksNightShift before its stock body runs.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.cleric.ClericProfession;

import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Optional night shift for the Cleric, enabled by Config.CLERIC_NIGHT_SHIFT. */
@Mixin(value = ClericProfession.class, remap = false)
abstract class ClericNightShiftMixin {

    @Inject(method = "worksNightShift", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void zentetraAdditions$nights(NpcEntity npc,
                                                  CallbackInfoReturnable<Boolean> cir) {
        try {
            // This can only force true. With the switch off, the stock schedule decides, and it is
            // never forced to false.
            if (Config.on(Config.CLERIC_NIGHT_SHIFT)) cir.setReturnValue(true);
        } catch (RuntimeException | LinkageError hookFault) {
            // fall back to the stock schedule
        }
    }
}
