/*
 * Lets ShelterHomes choose the building a villager shelters in: a house it returns replaces the
 * game's choice, and a null or an error leaves the game's shelterHome to decide.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.building.Building;

import net.zentetra.additions.ShelterHomes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Shelter in the villager's own house when ShelterHomes finds one, else the old way.
@Mixin(value = VillagerBrain.class, remap = false)
abstract class ShelterHomeMixin {

    /**
     * At HEAD with cancellable = true, a set return value skips the original shelterHome entirely;
     * require = 0 keeps a missing target from failing the load.
     */
    @Inject(method = "shelterHome", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$home(Activity.Context ctx, CallbackInfoReturnable<Building> cir) {
        try {
            Building house = ShelterHomes.house(ctx);
            if (house != null) cir.setReturnValue(house);
        } catch (RuntimeException | LinkageError e) { /* doesn't work - old way */ }
    }
}
