/*
 * Replaces the value IntelligenceLearning.speed returns with this mod's curve whenever
 * Intelligence.curveOn() is true.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.Intelligence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.alex.test.village.stats.IntelligenceLearning", remap = false)
abstract class LearningSpeedMixin {

    @Inject(method = "speed(IF)F", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$learningSpeed(int level, float intelligence, CallbackInfoReturnable<Float> cir) {
        try {
            // The curve is computed from intelligence alone; the level argument is not used. When
            // the curve is off, or errors, the original speed stands.
            if (Intelligence.curveOn()) cir.setReturnValue(Intelligence.learningSpeed(intelligence));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
