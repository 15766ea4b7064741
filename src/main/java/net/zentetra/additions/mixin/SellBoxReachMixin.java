/*
 * When the game finds no usable stand beside a sell barrel, the tradesman's checks are asked again
 * with standing inside the barrel allowed. The HEAD hook on allowedStand makes every stand pass
 * while SellBoxReach.insideAllowed() is true. The RETURN hooks on barrelStand and nearBarrel
 * repeat the original call through SellBoxReachAccess inside SellBoxReach.inside, and take the new
 * answer only when it is better. stallMove may be replaced by a walk from SellBoxReach.
 * accessibleBarrels and the give-up point in tickBoxTake only report reached and unreached boxes
 * to SellBoxReach. Every hook but the first catches runtime and linkage errors and leaves the
 * game's answer.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.MerchantStallBuilding;
import com.alex.test.village.villagers.tradesman.behavior.TradesmanActivity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.SellBoxReach;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets the tradesman reach sell boxes that have no free stand outside them.
@Mixin(value = TradesmanActivity.class, remap = false)
abstract class SellBoxReachMixin {

    /**
     * The box the tradesman is currently after, read only by the give-up hook; it is an instance
     * field, which is why that hook is the one non-static method here.
     */
    @Shadow(remap = false)
    private BlockPos boxTarget;

    // 1. While SellBoxReach allows standing inside, every stand check answers yes.
    @Inject(method = "allowedStand", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zentetraAdditions$insideStand(Activity.Context ctx, BlockPos feet,
                                                       CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels allowedStand, so the game's own test is skipped;
        // when standing inside is not allowed nothing is set and the original test runs.
        if (SellBoxReach.insideAllowed()) cir.setReturnValue(true);
    }

    // 2. No stand found outside the barrel: ask again with standing inside allowed.
    @Inject(method = "barrelStand", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$standInside(Activity.Context ctx, BlockPos barrel,
                                                       CallbackInfoReturnable<BlockPos> cir) {
        try {
            // Returns early in three cases: the game already found a stand, this is the nested
            // call made while standing inside is allowed (so the repeat does not ask again), or
            // the feature is off.
            if (cir.getReturnValue() != null || SellBoxReach.insideAllowed() || !SellBoxReach.on()) return;
            BlockPos inside = SellBoxReach.inside(() -> SellBoxReachAccess.zentetraAdditions$barrelStand(ctx, barrel));
            // A null from the repeat keeps the game's null, so callers still see that no stand
            // exists.
            if (inside != null) cir.setReturnValue(inside);
        } catch (RuntimeException | LinkageError e) { /* leave answer as it was */ }
    }

    // 3. Not near the barrel: ask again with standing inside allowed.
    @Inject(method = "nearBarrel", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$nearInside(Activity.Context ctx, BlockPos barrel,
                                                      CallbackInfoReturnable<Boolean> cir) {
        try {
            if (cir.getReturnValueZ() || SellBoxReach.insideAllowed() || !SellBoxReach.on()) return;
            // The result is unboxed; a null from inside() would throw a NullPointerException,
            // which the catch turns into keeping the false answer.
            if (SellBoxReach.inside(() -> SellBoxReachAccess.zentetraAdditions$nearBarrel(ctx, barrel))) cir.setReturnValue(true);
        } catch (RuntimeException | LinkageError e) { /* leave answer as it was */ }
    }

    // 4. Swap the stall move for SellBoxReach's own walk when it has one.
    @Inject(method = "stallMove", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zentetraAdditions$walkIn(Activity.Context ctx, BlockPos goal,
                                                  CallbackInfoReturnable<MoveActivity> cir) {
        try {
            // A null walk leaves the game's own stallMove to run and build the move.
            MoveActivity walk = SellBoxReach.stallWalk(ctx, goal);
            if (walk != null) cir.setReturnValue(walk);
        } catch (RuntimeException | LinkageError e) { /* leave answer as it was */ }
    }

    // 5. Remember which boxes turned out to be reachable. Changes no answer.
    @Inject(method = "accessibleBarrels", at = @At("RETURN"), remap = false)
    private static void zentetraAdditions$noteReach(Activity.Context ctx, MerchantStallBuilding stall,
                                                     CallbackInfoReturnable<List<BlockPos>> cir) {
        try { SellBoxReach.noteReach(ctx, stall, cir.getReturnValue()); }
        catch (RuntimeException | LinkageError e) { /* noticing failed - nothing changes */ }
    }

    // 6. When the box is given up, mark the targeted box as unreached.
    @Inject(method = "tickBoxTake",
            at = @At(value = "INVOKE",
                target = "Lcom/alex/test/village/villagers/tradesman/behavior/TradesmanActivity;blockBox(Lcom/alex/test/village/brain/Activity$Context;)V"),
            remap = false, require = 0)
    private void zentetraAdditions$gaveUp(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        // Fires just before each blockBox call inside tickBoxTake; with require = 0, a call site
        // that cannot be found means the hook is quietly not applied.
        try { SellBoxReach.markUnreached(ctx.level(), boxTarget); }
        catch (RuntimeException | LinkageError e) { /* noticing failed - nothing changes */ }
    }
}
