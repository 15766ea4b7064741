/*
 * Makes rallies, squad escorts and loot pickup take over from the Cleric's stock activity by
 * hooking its duty choice, its per-tick methods and its stop method. One FieldPickup per activity
 * instance is the state these hooks share: the rounds and standby ticks both advance it, and the
 * stop hook cancels it. The duty and sprint hooks catch runtime and linkage errors so the stock
 * behaviour runs on instead. The tick and stop hooks have no such guard.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.archer.behavior.FieldPickup;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.zentetra.additions.ClericPriorities;
import net.zentetra.additions.Config;
import net.zentetra.additions.DefenderSquads;
import net.zentetra.additions.RallyHorn;
import net.zentetra.additions.SoldierLoot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Puts rallies, squad escorts and loot pickup ahead of the Cleric's own duties:
 *  - `chooseDuty`: a rallied or escorting Cleric goes on standby;
 *  - `tickRounds` / `tickStandby`: following the rally horn or picking up loot replaces the tick;
 *  - `doStop`: any pending pickup and rally state are cleared. */
@Mixin(value = ClericActivity.class, remap = false)
abstract class ClericLootMixin {

    /**
     * One pickup tracker per ClericActivity instance. The rounds and standby hooks pass this same
     * object, so both advance the same pickup, and doStop cancels it.
     */
    @Unique
    private final FieldPickup zentetraAdditions$pickup = new FieldPickup();

    /**
     * Both call flags are read only: they switch off the priority override and gate the sprint.
     */
    @Shadow(remap = false) private boolean onCall;
    @Shadow(remap = false) @Final private boolean nightCall;
    @Shadow(remap = false) private void beginStandby(Activity.Context ctx) { throw new AssertionError(); }

    /** A rallied or escorting Cleric goes on standby; otherwise, when not on a call,
     *  the addition's priorities may pick the duty. */
    @Inject(method = "chooseDuty", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$rallyDuty(Activity.Context ctx, ProfessionSettings settings,
                                              CallbackInfoReturnable<Boolean> cir) {
        // HEAD injection: when the hook sets a return value, the stock chooseDuty body never runs.
        try {
            // Rally and escort come first and apply even while on a call, so a rallied Cleric
            // always reports a duty chosen (true) and sits in standby.
            if (RallyHorn.isRallied(ctx.npc()) || DefenderSquads.escorting(ctx.npc())) {
                beginStandby(ctx);
                cir.setReturnValue(true);
                return;
            }
            // On a day or night call, the stock choice is kept untouched.
            if (onCall || nightCall) return;
            Boolean chosen = ClericPriorities.choose((ClericActivity) (Object) this, ctx, settings);
            // A null result means ClericPriorities has no opinion, and the stock choice runs.
            if (chosen != null) cir.setReturnValue(chosen);
        } catch (RuntimeException | LinkageError hookFault) {
            // leave the stock duty choice in place
        }
    }

    /** Speed only on a call, while the Cleric is moving.
     *  require = 0: if the target is renamed, this addition is skipped instead of failing. */
    @Inject(method = "doTick", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$sprint(Activity.Context ctx,
                                           CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // The sprint needs either call flag set and the config switch on. Otherwise the stock
            // tick runs with no effect added.
            if ((!nightCall && !onCall) || !Config.on(Config.CLERIC_SPRINT)) return;
            NpcEntity npc = ctx.npc();
            if (((ClericActivity) (Object) this).isMovingPhase()) {
                npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 0, false, true));
            }
        } catch (RuntimeException | LinkageError hookFault) {
            // injected code never crashes the activity
        }
    }

    @Inject(method = "tickRounds", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$roundsLoot(Activity.Context ctx, CallbackInfo ci) {
        // The short-circuit gives the rally priority. While the rally horn is being followed,
        // SoldierLoot.tick is not called that tick. Cancelling skips the stock rounds logic.
        if (RallyHorn.follow(ctx) || SoldierLoot.tick(zentetraAdditions$pickup, ctx)) ci.cancel();
    }

    @Inject(method = "tickStandby", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$standbyLoot(Activity.Context ctx, CallbackInfo ci) {
        // Same order as in the rounds tick, with the same shared pickup, so a pickup is advanced
        // whichever tick is active.
        if (RallyHorn.follow(ctx) || SoldierLoot.tick(zentetraAdditions$pickup, ctx)) ci.cancel();
    }

    @Inject(method = "doStop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$stopLoot(Activity.Context ctx, CallbackInfo ci) {
        // Runs before the stock doStop body, so pending pickup and rally state are cleared however
        // the activity ends.
        SoldierLoot.cancel(zentetraAdditions$pickup, ctx);
        RallyHorn.cancel(ctx);
    }
}
