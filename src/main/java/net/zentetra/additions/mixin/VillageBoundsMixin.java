/*
 * Short-circuits VillagerModel.enforceVillageBounds for villagers that EliteBounties allows to be
 * off the map, returning false before any bound is applied. All other villagers go through the
 * stock enforcement.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.NavGraph;
import com.alex.test.village.VillagerModel;

import net.zentetra.additions.EliteBounties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips {@code enforceVillageBounds} for a villager that {@link EliteBounties} lets be off the
 * map.
 */
@Mixin(value = VillagerModel.class, remap = false)
abstract class VillageBoundsMixin {

    /**
     * require = 0 lets loading go on if enforceVillageBounds cannot be matched; bounds are then
     * always enforced.
     */
    @Inject(method = "enforceVillageBounds", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void zentetraAdditions$letOut(NavGraph graph, CallbackInfoReturnable<Boolean> cir) {
        try {
            // this is cast through Object to VillagerModel to reach puppet(), which is what
            // EliteBounties judges.
            if (EliteBounties.mayBeOffMap(((VillagerModel) (Object) this).puppet())) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignored) {
            //  On failure the bounds are enforced as usual.
        }
    }
}
