/*
 * Hooks the end of the builder activity's finishInspection so that each completed inspection is
 * passed with its activity context to BuilderSkills.inspected, after the base logic has run.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.builder.behavior.BuilderActivity;

import net.zentetra.additions.BuilderSkills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports finished inspections to {@link BuilderSkills#inspected}. */
@Mixin(value = BuilderActivity.class, remap = false)
abstract class BuilderInspectMixin {

    @Inject(method = "finishInspection", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$inspected(Activity.Context ctx, CallbackInfo ci) {
        // A runtime failure or a missing class in the skill code is swallowed, so the inspection
        // still ends as the base intends.
        try {
            BuilderSkills.inspected(ctx);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
