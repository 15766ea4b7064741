/*
 * The block position returned by Building.getWalkTargetBeside is passed to StandSpots.fix,
 * together with the building, the container, the nav graph and the start position, and whatever
 * comes back is returned.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.NavGraph;
import com.alex.test.village.building.Building;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.StandSpots;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link StandSpots} correct the walk target beside a container. */
@Mixin(value = Building.class, remap = false)
abstract class ChestStandSpotMixin {

    @Inject(method = "getWalkTargetBeside", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private void zentetraAdditions$standable(BlockPos container, NavGraph graph, BlockPos from,
                                              CallbackInfoReturnable<BlockPos> cir) {
        try {
            // The result of StandSpots.fix replaces the return value even when it is the same
            // position or null; only an exception keeps the target's own result.
            cir.setReturnValue(StandSpots.fix(
                    (Building) (Object) this, container, graph, from, cir.getReturnValue()));
        } catch (RuntimeException | LinkageError ignoredEx) {
            // the original spot stands
        }
    }
}
