/*
 * Wraps the needsHealing call inside the Cleric's heal tick so that a patient still being healed
 * must also pass ClericSquadReach. This can only end healing early, never extend it. Unlike the
 * patient-picking wrap, it has no squads-on check of its own and passes true as the last flag.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.ClericSquadReach;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While healing, a patient also has to be within the squad reach rules. */
@Mixin(value = ClericActivity.class, remap = false)
abstract class ClericStayWithSquadMixin {

    /** require = 0: if the target changes, this wrap is skipped instead of failing. */
    @WrapOperation(method = "tickHeal", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/cleric/behavior/ClericCare;"
                            + "needsHealing(Lcom/alex/test/village/brain/Activity$Context;"
                            + "Lnet/minecraft/world/entity/LivingEntity;II)Z"))
    private boolean zentetraAdditions$withSquad(Activity.Context ctx, LivingEntity who,
                                                 int startAt, int level,
                                                 Operation<Boolean> original) {
        // The stock check runs first, and a patient who no longer needs healing is dropped
        // whatever the squad rules say.
        boolean needs = original.call(ctx, who, startAt, level);
        if (!needs) return false;
        try {
            // The true flag marks the in-progress healing call. The selection wrap passes false to
            // the same gate.
            return ClericSquadReach.allows(ctx, ctx.npc(), who, true);
        } catch (RuntimeException | LinkageError hookFault) {
            // An error keeps healing going, matching the stock true answer.
            return true;
        }
    }
}
