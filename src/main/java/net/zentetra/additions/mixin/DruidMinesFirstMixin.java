/*
 * Wraps the first startMineJob call in chooseNext. When that search over worked-out mines finds
 * nothing and DruidMinesFirst.refillBeforeCrops allows it, the search runs again over all mines.
 * Whatever the retry returns becomes the call's result.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.druid.behavior.DruidActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.DruidMinesFirst;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * feature-group: minesFirst. when the first startMineJob call in chooseNext finds nothing among
 * worked-out mines, DruidMinesFirst may allow a second try over all mines before crops.
 */
@Mixin(value = DruidActivity.class, remap = false)
abstract class DruidMinesFirstMixin {

    /**
     * ordinal = 0 picks only the first startMineJob call in chooseNext; require = 0 lets loading
     * go on if the call is missing.
     */
    @WrapOperation(method = "chooseNext", remap = false,
            require = 0, at = @At(value = "INVOKE", remap = false, ordinal = 0,
            target = "Lcom/alex/test/village/villagers/druid/behavior/DruidActivity;startMineJob(Lcom/alex/test/village/brain/Activity$Context;Z)Z"))
    private boolean zentetraAdditions$minesFirst(DruidActivity self, Activity.Context ctx, boolean workedOutOnly,
                                                   Operation<Boolean> original) {
        // The original search runs outside the try, so its own exceptions still reach chooseNext.
        Boolean direct = original.call(self, ctx, workedOutOnly);
        // A job found on the first try is kept as it is, and DruidMinesFirst is not consulted.
        if (direct) return true;
        try {
            // only retried when the original search was restricted to worked-out mines
            if (!workedOutOnly || !DruidMinesFirst.refillBeforeCrops(ctx)) return false;
            // Retry with workedOutOnly false; e.g. a first call (ctx, true) that returns false
            // becomes (ctx, false).
            return original.call(self, ctx, false);
        } catch (RuntimeException | LinkageError ignored) {
            // A failing DruidMinesFirst or retry counts as no job found, the same as the first
            // result.
            return false;
        }
    }
}
