/*
 * Redirects the isBaby call inside RanchRoundUp.fetchable, so a baby animal that ButcheryStrays
 * reports as returning answers false and the fetch check treats it as grown. Every other animal
 * gets its real isBaby result.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.rancher.RanchRoundUp;

import net.minecraft.world.entity.animal.Animal;
import net.zentetra.additions.ButcheryStrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * In the ranch round-up's fetch check, a baby that ButcheryStrays is
 * returning is not treated as a baby.
 */
@Mixin(value = RanchRoundUp.class, remap = false)
abstract class StrayBabyRoundUpMixin {

    @Redirect(method = "fetchable(Lcom/alex/test/village/building/RanchBuilding;Lnet/minecraft/world/entity/animal/Animal;D)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/animal/Animal;isBaby()Z"),
            remap = false)
    private static boolean zentetraAdditions$strayBaby(Animal animal) {
        // isBaby is checked first, so returningBaby is asked only about real babies.
        return animal.isBaby() && !ButcheryStrays.returningBaby(animal);
    }
}
