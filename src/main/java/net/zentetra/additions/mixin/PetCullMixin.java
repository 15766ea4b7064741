/*
 * Widens ButcherActivity.isPlayersAnimal at its return point. A false answer becomes true when
 * PetSafety.leaveAlone marks the animal, while a true answer is never changed.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;

import net.minecraft.world.entity.animal.Animal;
import net.zentetra.additions.PetSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Animals PetSafety says to leave alone count as a player's animal for the
 * butcher, so they are not culled.
 */
@Mixin(value = ButcherActivity.class, remap = false)
abstract class PetCullMixin {

    @Inject(method = "isPlayersAnimal",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$pets(Animal animal, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Checking the target's answer first skips the PetSafety call when the animal already
            // counts as the player's. Errors keep the target's answer.
            if (!cir.getReturnValueZ() && PetSafety.leaveAlone(animal)) cir.setReturnValue(true);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
