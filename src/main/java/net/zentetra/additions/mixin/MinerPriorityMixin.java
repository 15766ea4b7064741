/*
 * Gates three optional MinerActivity passes on JobPriorities, using the miner and its village
 * manager. collectVein and nextWallOre are skipped when minerFollowsOre is false, and
 * maybeLightCorridor when minerLightsTunnels is false. The check runs at HEAD each time a pass is
 * entered, so a priority change applies on the next call.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.JobPriorities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Job priorities for miners. Each optional miner sub-pass is gated:
 *
 *   • {@code collectVein}  — chase a connected vein;    {@code minerFollowsOre}
 *   • {@code nextWallOre}  — chase wall ore;            {@code minerFollowsOre}
 *   • {@code maybeLightCorridor} — place corridor torches; {@code minerLightsTunnels}
 *
 * The void-returning passes are cancelled; nextWallOre returns null instead. If a
 * target method is renamed, require = 0 leaves it unchanged.
 */
@Mixin(value = MinerActivity.class, remap = false)
abstract class MinerPriorityMixin {

    @Inject(method = "collectVein", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$vein(Activity.Context ctx, BlockPos pos, CallbackInfo ci) {
        // Cancelling at HEAD skips all of collectVein. An exception cancels nothing, so the pass
        // runs as before.
        try { if (!JobPriorities.minerFollowsOre(ctx.npc(), ctx.mgr())) ci.cancel(); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    @Inject(method = "nextWallOre", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$wallOre(Activity.Context ctx, CallbackInfoReturnable<BlockPos> cir) {
        // Setting the return value cancels the method, so nextWallOre returns null without running
        // its body.
        try { if (!JobPriorities.minerFollowsOre(ctx.npc(), ctx.mgr())) cir.setReturnValue(null); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    @Inject(method = "maybeLightCorridor", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$torches(Activity.Context ctx, CallbackInfo ci) {
        // Same gate for torch placement. An exception here leaves corridor lighting running.
        try { if (!JobPriorities.minerLightsTunnels(ctx.npc(), ctx.mgr())) ci.cancel(); }
        catch (RuntimeException | LinkageError ignored) {}
    }
}
