/*
 * Three hooks into ClericCallOut, each reading its Config value when called. A true result from
 * staysOut is turned false for a critically hungry cleric carrying no food. The isDefender test in
 * nightCallReason is replaced so that every profession qualifies. The squared-distance constant in
 * nightCallReason is replaced by the configured radius squared. Each hook falls back to the
 * target's own value on a runtime failure or linkage error.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.stats.VillagerStats;
import com.alex.test.village.villagers.cleric.behavior.ClericCallOut;
import com.alex.test.village.villagers.core.Profession;

import net.zentetra.additions.Config;
import net.zentetra.additions.EatBeforeStarving;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cleric night callout: a critically hungry cleric without food does not stay out
 * (CLERIC_FOOD_FIRST), any patient may be called (CLERIC_CALL_ANYONE), and the call
 * radius is configurable (CLERIC_CALL_RADIUS).
 */
@Mixin(value = ClericCallOut.class, remap = false)
abstract class ClericCallOutMixin {

    /** A critically hungry cleric with no food on hand does not stay out. */
    @Inject(method = "staysOut", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$foodFirst(Activity.Context ctx, boolean hiding,
            CallbackInfoReturnable<Boolean> cir) {
        try {
            // Only a true result can be changed, so this hook can only keep a cleric in and never
            // sends one out.
            if (!cir.getReturnValueZ() || !Config.on(Config.CLERIC_FOOD_FIRST)) {
                return;
            }
            VillagerStats needs = ctx.brain().needs();
            // Both conditions are required: a critically hungry cleric who still carries food,
            // according to EatBeforeStarving.carriesFood, keeps staying out.
            if (needs.hungerRules().isCritical(needs) && !EatBeforeStarving.carriesFood(ctx.npc())) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // the original result stands
        }
    }

    /** With CLERIC_CALL_ANYONE on, every profession counts as a patient. */
    @Redirect(method = "nightCallReason",
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/villagers/core/Profession;isDefender()Z", remap = false),
            remap = false, require = 0)
    private static boolean zentetraAdditions$anyPatient(Profession profession) {
        try {
            // With the option off, or after a failure, the real isDefender answer is used.
            if (Config.on(Config.CLERIC_CALL_ANYONE)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // fall through to the original check
        }
        return profession.isDefender();
    }

    /** nightCallReason's constant 1024 (32 * 32) is a squared radius; replaced by CLERIC_CALL_RADIUS squared. */
    @ModifyConstant(method = "nightCallReason",
            constant = @Constant(doubleValue = 1024.0),
            remap = false, require = 0)
    private static double zentetraAdditions$callRadius(double radiusSq) {
        try {
            int r = Config.CLERIC_CALL_RADIUS.get();
            // The radius is squared to match the squared-distance constant it replaces, so a
            // radius of 20 gives 400.0 in place of 1024.0. The int is widened to double before
            // multiplying, so a large radius cannot overflow int.
            return (double) r * r;
        } catch (RuntimeException | LinkageError ignoredEx) {
            // On failure, the constant found in the code, 1024.0, is kept.
            return radiusSq;
        }
    }
}
