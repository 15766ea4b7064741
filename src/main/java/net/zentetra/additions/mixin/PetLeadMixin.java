/*
 * Guards LedAnimals.start at its head. Before any leading begins, PetSafety.leaveAlone is asked
 * about the animal, and a yes cancels the start with a false result.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.butcher.lead.LedAnimals;

import net.minecraft.world.entity.animal.Animal;
import net.zentetra.additions.PetSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Animals PetSafety says to leave alone are never put on a villager's lead:
 * LedAnimals.start answers false for them.
 */
@Mixin(value = LedAnimals.class, remap = false)
abstract class PetLeadMixin {

    @Inject(method = "start",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$notPets(Animal animal, NpcEntity npc, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The npc that would lead is ignored. Errors from PetSafety fall through to start's
            // normal behaviour, so a failure never blocks leading.
            if (PetSafety.leaveAlone(animal)) cir.setReturnValue(false);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
