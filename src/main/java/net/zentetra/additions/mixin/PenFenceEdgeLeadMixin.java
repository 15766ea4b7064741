/*
 * Wraps position reads in BringBackStrayActivity. method = "*" matches every method of the class.
 * Each call to Animal.blockPosition there runs normally first, then its result goes through
 * PenFenceEdge.side.
 */
package net.zentetra.additions.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Animal;
import net.zentetra.additions.PenFenceEdge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In BringBackStrayActivity every {@code animal.blockPosition()} call is
 * passed through PenFenceEdge.side, so the butcher steers by the point that
 * helper picks instead of the animal's own position.
 */
@Mixin(targets = "com.alex.test.village.villagers.butcher.lead.BringBackStrayActivity", remap = false)
abstract class PenFenceEdgeLeadMixin {

    @WrapOperation(method = "*", remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/animal/Animal;blockPosition()Lnet/minecraft/core/BlockPos;",
                    remap = false))
    private BlockPos zentetraAdditions$penSide(Animal animal, Operation<BlockPos> op) {
        // The real position is fetched first, so PenFenceEdge.side gets both the animal and where
        // it stands. Whatever side returns becomes the result of the call.
        BlockPos at = op.call(animal);
        return PenFenceEdge.side(animal, at);
    }
}
