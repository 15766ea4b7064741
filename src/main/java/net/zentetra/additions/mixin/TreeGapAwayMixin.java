/*
 * Post-filters the sapling spot groups computed for an away lumberjack shift. The list
 * saplingSpots returns is replaced by whatever TreeGap.allowed keeps for the village manager held
 * in the shift's AwayContext.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.economy.away.AwayContext;
import com.alex.test.village.villagers.lumberjack.data.TreeStructure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.TreeGap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Filters the sapling spots of an away lumberjack shift through {@link TreeGap#allowed}.
 */
@Mixin(targets = "com.alex.test.village.economy.away.jobs.LumberjackAway$Shift", remap = false)
abstract class TreeGapAwayMixin {

    @Shadow(remap = false)
    @Final
    private AwayContext ctx;

    @Inject(method = "saplingSpots", at = @At("RETURN"), cancellable = true, remap = false)
    private void zentetraAdditions$gap(TreeStructure tree,
            CallbackInfoReturnable<List<List<BlockPos>>> cir) {
        try {
            // Whatever allowed returns becomes saplingSpots' result outright; only a thrown
            // exception keeps the stock list.
            cir.setReturnValue(TreeGap.allowed(ctx.mgr, cir.getReturnValue()));
        } catch (RuntimeException | LinkageError ignored) {
            //  On failure the spots stay unfiltered.
        }
    }
}
