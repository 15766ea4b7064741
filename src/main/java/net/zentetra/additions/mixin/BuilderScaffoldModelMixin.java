/*
 * Gives BuilderScaffolds two holds over a villager model's movement. A requestMoveTo can be taken
 * over by holdWalk, and then counts as an accepted move. The village bounds check is skipped while
 * the puppet is up. Both hooks cancel at HEAD, so the base method body never runs when they apply.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.NavGraph;
import com.alex.test.village.VillagerModel;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.BuilderScaffolds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VillagerModel.class, remap = false)
abstract class BuilderScaffoldModelMixin {

    /** Reports the move as accepted when {@link BuilderScaffolds#holdWalk} handles it. */
    @Inject(method = "requestMoveTo(Lcom/alex/test/village/NavGraph;Lnet/minecraft/core/BlockPos;FZZLjava/util/Set;)Z",
            remap = false, require = 0, cancellable = true, at = @At("HEAD"))
    private void zentetraAdditions$climbDown(NavGraph graph, BlockPos goal, float speed,
                                              boolean resetStuck, boolean smooth, Set<Long> excluded,
                                              CallbackInfoReturnable<Boolean> cir) {
        try {
            // The double cast through Object reaches the target instance; resetStuck is not passed
            // on to holdWalk.
            if (BuilderScaffolds.holdWalk((VillagerModel) (Object) this, graph, goal, speed,
                    smooth, excluded)) {
                cir.setReturnValue(true);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Skips the village bounds check while the villager is up. */
    @Inject(method = "enforceVillageBounds", remap = false, require = 0, cancellable = true, at = @At("HEAD"))
    private void zentetraAdditions$stayUp(NavGraph graph,
                                           CallbackInfoReturnable<Boolean> cir) {
        try {
            if (BuilderScaffolds.isUp(((VillagerModel) (Object) this).puppet())) {
                // False replaces the base result, and the bounds check itself is never made.
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
