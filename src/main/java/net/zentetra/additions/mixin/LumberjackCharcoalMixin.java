/*
 * Runs SkillAbilities.charcoalBurner with the activity context at the start of the lumberjack's
 * deposit step, before any of startDeposit's own code. The hook never cancels or changes the
 * deposit; it only adds this side effect. Any error from it is swallowed, so depositing proceeds.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.lumberjack.behavior.LumberjackActivity;

import net.zentetra.additions.SkillAbilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LumberjackActivity.class, remap = false)
abstract class LumberjackCharcoalMixin {

    @Inject(method = "startDeposit(Lcom/alex/test/village/brain/Activity$Context;Z)Lcom/alex/test/village/brain/Activity$Status;",
            at = @At("HEAD"), remap = false)
    private void zentetraAdditions$charcoalBurner(Activity.Context ctx, boolean afterChop,
                                                    CallbackInfoReturnable<Activity.Status> cir) {
        try {
            SkillAbilities.charcoalBurner(ctx);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
