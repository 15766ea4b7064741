/*
 * Wraps every PupilRecord.learn call made from TeacherActivity.payUnit and answered, and reports
 * the amount learned to TeacherSkills.learned together with the skills and the activity context.
 * The wrapped call receives only learn's arguments, so each of those two methods stores its
 * context in a field at its head, and the wrapper reads that field later in the same call. The
 * learned amount is returned unchanged whatever TeacherSkills does.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.teacher.behavior.TeacherActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.zentetra.additions.TeacherSkills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports what a pupil learned to TeacherSkills, along with the teacher's
 * context.
 */
@Mixin(value = TeacherActivity.class, remap = false)
abstract class TeacherSkillsMixin {

    /** The context of the current payUnit or answered call. */
    @Unique private Activity.Context zentetraAdditions$ctx;

    /**
     * Stored before the method body runs, so any learn call inside this payUnit sees this call's
     * context.
     */
    @Inject(method = "payUnit", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$remember(Activity.Context ctx, CallbackInfo ci) {
        this.zentetraAdditions$ctx = ctx;
    }

    /**
     * Does the same for answered; the pupil id is not used.
     */
    @Inject(method = "answered", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$rememberAnswer(Activity.Context ctx, UUID pupilId, CallbackInfo ci) {
        this.zentetraAdditions$ctx = ctx;
    }

    @WrapOperation(method = {"payUnit", "answered"}, remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/teacher/PupilRecord;learn(Lnet/minecraft/nbt/CompoundTag;Lcom/alex/test/village/stats/VillagerSkills;JFF)F"))
    private float zentetraAdditions$teachOwnSkill(CompoundTag tag, VillagerSkills skills, long day, float amount,
                                                   float cap, Operation<Float> original) {
        // The original learn runs first, and its result is returned even if the report fails.
        float got = original.call(tag, skills, day, amount, cap);
        try {
            // The field holds the context from the most recent payUnit or answered call on this
            // instance; nothing here ever clears it.
            TeacherSkills.learned(this.zentetraAdditions$ctx, skills, got);
        } catch (RuntimeException | LinkageError e) {
            // The lesson's result is returned unchanged.
        }
        return got;
    }
}
