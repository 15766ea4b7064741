/*
 * After FarmerBoneMeal.foodUrgency computes its value, BoneMealUse.urgency gets the level, the
 * village and that value, and its result is returned instead. If anything throws, the core value
 * stands.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.farmer.FarmerBoneMeal;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.BoneMealUse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link BoneMealUse} adjust the food urgency that drives the farmer's
 * bone-meal use.
 */
@Mixin(value = FarmerBoneMeal.class, remap = false)
abstract class BoneMealUseMixin {

    @Inject(method = "foodUrgency", at = @At("RETURN"), cancellable = true, remap = false,
            require = 0)
    private static void zentetraAdditions$spareBones(ServerLevel level, VillageManager mgr,
            CallbackInfoReturnable<Double> cir) {
        try {
            // This always replaces the return value, so urgency has to hand back its input to
            // leave the urgency unchanged.
            cir.setReturnValue(BoneMealUse.urgency(level, mgr, cir.getReturnValueD()));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
