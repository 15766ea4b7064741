/*
 * Adds two out-of-combat tasks to the guard's tick, following a rally horn and collecting loot,
 * which run just before the guard-post setting is read. While either task reports work, the patrol
 * move is stopped once and tickGuard returns RUNNING early, skipping the rest of that tick. Loot
 * state lives in a FieldPickup owned by each guard activity. When the activity stops, both the
 * loot claim and the rally order are cancelled.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.archer.behavior.FieldPickup;
import com.alex.test.village.villagers.guard.behavior.GuardActivity;

import net.zentetra.additions.RallyHorn;
import net.zentetra.additions.SoldierLoot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Before a guard out of combat falls back to his guard posts, he follows a
 * rally horn or collects loot nearby. While either is going on, his patrol
 * walk is stopped and the activity keeps running.
 */
@Mixin(value = GuardActivity.class, remap = false)
abstract class GuardLootMixin {

    /**
     * It is set to null after stopping, so the stop and walkAgain happen only once while the tasks
     * keep running.
     */
    @Shadow(remap = false)
    private MoveActivity patrolMove;

    @Shadow(remap = false)
    private int combatCooldown;

    /**
     * Holds this activity's pickup state across ticks and is released in doStop.
     */
    @Unique
    private final FieldPickup zentetraAdditions$pickup = new FieldPickup();

    @Inject(
        method = "tickGuard",
        at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/villagers/guard/settings/GuardSettings;useGuardPosts()Z"),
        cancellable = true,
        remap = false
    )
    private void zentetraAdditions$collectLoot(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        // During combat cooldown the base tick runs without any change.
        if (combatCooldown > 0) return;
        // The rally horn takes priority: SoldierLoot.tick runs only when the guard is not
        // following a horn, and the hook does nothing if neither has work.
        if (!RallyHorn.follow(ctx) && !SoldierLoot.tick(zentetraAdditions$pickup, ctx)) return;
        if (patrolMove != null) {
            patrolMove.stop(ctx);
            patrolMove = null;
            RallyHorn.walkAgain(ctx);
        }
        // Returning early skips the guard-post logic for this tick.
        cir.setReturnValue(Activity.Status.RUNNING);
    }

    /** Drops the loot claim and the rally order when the activity stops. */
    @Inject(method = "doStop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$stopLoot(Activity.Context ctx, CallbackInfo ci) {
        // The loot claim is cancelled before the rally order.
        SoldierLoot.cancel(zentetraAdditions$pickup, ctx);
        RallyHorn.cancel(ctx);
    }
}
