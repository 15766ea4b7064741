/*
 * Watches the farmer's performJob at its return and passes each completed job to JobMending with
 * the villager, the level and the job type's name. Any runtime or linkage failure is ignored, and
 * the job result itself is never changed.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.farmer.FarmerManager;
import com.alex.test.village.villagers.farmer.behavior.FarmerActivity;

import net.zentetra.additions.JobMending;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports each farmer job that {@code performJob} completed to
 * {@link JobMending}, by job type name.
 */
@Mixin(value = FarmerActivity.class, remap = false)
abstract class JobMendingFarmMixin {

    @Inject(method = "performJob", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$mend(
        Activity.Context ctx,
        FarmerManager.Job job,
        CallbackInfoReturnable<Boolean> cir
    ) {
        try {
            // Only a true result with a job and a job type reports anything; failed or typeless
            // jobs are skipped.
            if (cir.getReturnValueZ() && job != null && job.type() != null) {
                JobMending.onFarmerJob(ctx.npc(), ctx.level(), job.type().name());
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
