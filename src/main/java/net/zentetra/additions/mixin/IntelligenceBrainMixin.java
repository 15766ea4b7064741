/*
 * Changes how intelligence gains are applied inside the villager brain. A depth counter is raised
 * at the head of onLibraryReadingTick and lowered at its return. Every addIntelligence call in the
 * brain is then routed through a wrapper. While the counter is positive and Intelligence is on, a
 * positive gain is multiplied and added uncapped. Any other gain, or any failure, falls through to
 * the original call.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.stats.VillagerSkills;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.Intelligence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intelligence gained during {@code onLibraryReadingTick} is added uncapped
 * and multiplied; any other gain in the brain goes the original way.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class IntelligenceBrainMixin {

    /**
     * Depth of onLibraryReadingTick calls in progress on this brain; a positive value means
     * "reading in the library".
     */
    @Unique
    private int zentetraAdditions$inLibrary;

    @Inject(method = "onLibraryReadingTick", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$libraryStart(CallbackInfo ci) {
        zentetraAdditions$inLibrary++;
    }

    @Inject(method = "onLibraryReadingTick", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$libraryEnd(CallbackInfo ci) {
        // The counter is floored at 0, so an extra return hook cannot drive it negative.
        zentetraAdditions$inLibrary = Math.max(0, zentetraAdditions$inLibrary - 1);
    }

    /**
     * Matches addIntelligence calls in every brain method, not only in library reading.
     */
    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/stats/VillagerSkills;addIntelligence(F)V"),
        remap = false,
        require = 0
    )
    private void zentetraAdditions$intelligence(
        VillagerSkills skills,
        float amount,
        Operation<Void> original
    ) {
        if (!zentetraAdditions$route(skills, amount)) original.call(skills, amount);
    }

    /** Adds a library gain uncapped. Returns whether the gain was handled here. */
    @Unique
    private boolean zentetraAdditions$route(VillagerSkills skills, float amount) {
        try {
            // A zero or negative amount, null skills, the feature being off, or a call outside
            // library reading all take the original path.
            if (!Intelligence.on() || skills == null || amount <= 0.0F || zentetraAdditions$inLibrary <= 0) {
                return false;
            }
            // For example, an amount of 0.5 with a multiplier of 2 adds 1.0 with no cap.
            Intelligence.addUncapped(skills, amount * Intelligence.libraryMultiplier());
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
