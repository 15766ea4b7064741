/*
 * Sends every addIntelligence call in the three listed classes through Intelligence.addCapped with
 * the outside-library cap, whenever Intelligence is on and the skills object is not null.
 * Otherwise, or on any runtime or linkage failure, the original call runs.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.stats.VillagerSkills;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.Intelligence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Intelligence gained outside the library, from these classes, is added
 * against the outside-library cap.
 */
@Mixin(targets = {
    "com.alex.test.village.villagers.teacher.PupilRecord",
    "com.alex.test.village.villagers.child.ChildProfession",
    "com.alex.test.village.economy.away.AwayXp"
}, remap = false)
abstract class IntelligenceCapMixin {

    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/stats/VillagerSkills;addIntelligence(F)V"),
        remap = false,
        require = 0
    )
    private static void zentetraAdditions$capped(
        VillagerSkills skills,
        float amount,
        Operation<Void> original
    ) {
        try {
            // Unlike the brain's library route, the amount is not checked for sign here.
            if (Intelligence.on() && skills != null) {
                Intelligence.addCapped(skills, amount, Intelligence.outsideLibraryCap());
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Reached when the feature is off, skills is null, or the capped add threw.
        original.call(skills, amount);
    }
}
