/*
 * Once a VillagerBrain has been constructed, its VillagerSkills is given the VillagerModel passed
 * to that constructor. The link goes through the FavouriteJob.Owned interface, so FavouriteJob can
 * later find the villager that owns a skills object.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.FavouriteJob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * tells the brain's VillagerSkills which VillagerModel owns it, once the brain is constructed,
 * so FavouriteJob can look up the owner.
 */
@Mixin(value = com.alex.test.village.brain.VillagerBrain.class, remap = false)
abstract class FavouriteOwnerMixin {

    /**
     * The brain's skills object; it gets the owner only if it implements FavouriteJob.Owned.
     */
    @Shadow(remap = false)
    @Final
    private com.alex.test.village.stats.VillagerSkills skills;

    /**
     * Runs at the end of the constructor, when the skills field has been assigned.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$owner(com.alex.test.village.VillagerModel model, CallbackInfo ci) {
        try {
            // A skills object that does not implement Owned is left without an owner.
            if (skills instanceof FavouriteJob.Owned o) o.zentetraAdditions$setOwner(model);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
