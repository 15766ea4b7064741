/*
 * Lets SupplyTrade run supply trips inside the tradesman activity through three hooks. hasWork's
 * stock answer is handed to SupplyTrade.tradesmanWants and can only be raised to true. doTick is
 * offered to SupplyTrade first: a returned status replaces the stock tick, and null lets it run.
 * doStop always tells SupplyTrade to stop before the activity's own stop code.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.tradesman.behavior.TradesmanActivity;

import java.util.List;

import net.zentetra.additions.SupplyTrade;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks {@link SupplyTrade}'s supply trips into the tradesman activity: its work check, its tick
 * and its stop.
 */
@Mixin(value = TradesmanActivity.class, remap = false)
abstract class TradesmanSupplyMixin {

    @Shadow(remap = false)
    private Activity sub;

    @Shadow(remap = false)
    private MoveActivity move;

    @Shadow(remap = false)
    private List<?> talk;

    /** Reports work when {@link SupplyTrade} wants a trip. */
    @Inject(method = "hasWork", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$supplyWork(Activity.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The stock answer is passed in, so SupplyTrade decides knowing whether there was
            // already work; this hook never turns a yes into a no.
            if (SupplyTrade.tradesmanWants(ctx, cir.getReturnValueZ())) cir.setReturnValue(true);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Lets {@link SupplyTrade} take the tick, telling it whether the activity is idle. */
    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$supplyTrip(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // Idle means no sub-activity, no move and no talk are in progress; if any of them is
            // set, SupplyTrade is told the activity is busy.
            Activity.Status s = SupplyTrade.tradesmanTick(ctx, sub == null && move == null && talk == null);
            if (s != null) cir.setReturnValue(s);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Stops the supply trip along with the activity. */
    @Inject(method = "doStop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$supplyStop(Activity.Context ctx, CallbackInfo ci) {
        try {
            // Running at the head means SupplyTrade has already been told to stop before any stock
            // stop code runs.
            SupplyTrade.tradesmanStop(ctx);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
