/*
 * Hooks the start of the villager brain's rancher-job handling and passes the working NPC and its
 * level to JobMending.onBreedFeed. The original method always continues afterwards. Non-feed jobs,
 * and any error thrown by the mending code, leave the job untouched.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;

import net.zentetra.additions.JobMending;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VillagerBrain.class, remap = false)
abstract class JobMendingRanchMixin {

    // Only feeding jobs mend the rancher's tools.
    @Inject(method = "onRancherJob", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$mend(Activity.Context ctx, VillagerBrain.RancherJob job, float xp,
                                         CallbackInfo ci) {
        try {
            // The job is compared by identity with the FEED constant, so every other rancher job
            // skips mending.
            if (job == VillagerBrain.RancherJob.FEED) {
                JobMending.onBreedFeed(ctx.npc(), ctx.level());
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
