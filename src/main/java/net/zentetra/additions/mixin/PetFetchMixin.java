/*
 * Short-circuits RanchStrays.fetchable at its head. If PetSafety.leaveAlone accepts the animal,
 * false is returned and the ranch's own checks never run.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.lead.RanchStrays;

import net.minecraft.world.entity.animal.Animal;
import net.zentetra.additions.PetSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Strays that PetSafety says to leave alone are never fetchable back to the
 * ranch.
 */
@Mixin(value = RanchStrays.class, remap = false)
abstract class PetFetchMixin {

    @Inject(method = "fetchable",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$notPets(RanchBuilding ranch, Animal animal, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The ranch argument is not consulted, so the veto depends on the animal alone. Any
            // runtime error or missing class lets fetchable decide normally.
            if (PetSafety.leaveAlone(animal)) cir.setReturnValue(false);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
