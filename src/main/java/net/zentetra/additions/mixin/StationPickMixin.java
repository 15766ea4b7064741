/*
 * After CraftingStation.pick returns, passes the context, the candidate stations and the original
 * choice to StationShare.choose, and makes its answer the result. Every station pick can therefore
 * be redirected by StationShare. On any runtime or linkage failure the original choice is kept.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.CraftingStation;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.StationShare;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets StationShare have the final say on every crafting station pick,
 * given the station the original pick chose.
 */
@Mixin(value = CraftingStation.class, remap = false)
abstract class StationPickMixin {

    @Inject(method = "pick", at = @At("RETURN"), remap = false, require = 0, cancellable = true)
    private static void zentetraAdditions$share(Activity.Context ctx,
                                                 Collection<BlockPos> stations,
                                                 BlockPos current,
                                                 CallbackInfoReturnable<BlockPos> cir) {
        try {
            // Whatever choose returns, including null, replaces the result. The original pick,
            // which may itself be null, serves only as an input.
            cir.setReturnValue(StationShare.choose(ctx, stations, cir.getReturnValue()));
        } catch (RuntimeException | LinkageError e) {
            // The original pick stands.
        }
    }
}
