/*
 * Gives mages two soldier behaviours, following the rally horn and picking up field loot. These
 * are inserted into doTick just before the guard-post check. Each mage activity owns its own
 * FieldPickup, which the loot tick works with. That pickup and the rally state are both cancelled
 * when the activity stops.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.archer.behavior.FieldPickup;
import com.alex.test.village.villagers.mage.behavior.MageActivity;

import net.zentetra.additions.RallyHorn;
import net.zentetra.additions.SoldierLoot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MageActivity.class, remap = false)
abstract class MageLootMixin {

    @Shadow(remap = false) private int combatCooldown;
    @Shadow(remap = false) private MoveActivity patrolMove;

    /**
     * One pickup state exists per activity instance and is kept across ticks.
     */
    @Unique private final FieldPickup zentetraAdditions$pickup = new FieldPickup();

    @Inject(method = "doTick",
            at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/villagers/guard/settings/GuardSettings;useGuardPosts()Z"),
            cancellable = true, remap = false)
    private void zentetraAdditions$collectLoot(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        // Following the rally horn or collecting loot only happens outside of combat.
        if (combatCooldown > 0) return;
        // The rally horn is checked first, so while it is being followed the loot tick does not
        // run.
        if (RallyHorn.follow(ctx) || SoldierLoot.tick(zentetraAdditions$pickup, ctx)) {
            // An active patrol path is stopped and cleared so it doesn't compete with the new
            // movement. RallyHorn.walkAgain is called only in that case.
            if (patrolMove != null) { patrolMove.stop(ctx); patrolMove = null; RallyHorn.walkAgain(ctx); }
            // Returning RUNNING ends doTick here, so the guard-post and patrol logic after this
            // point is skipped for this tick.
            cir.setReturnValue(Activity.Status.RUNNING);
        }
    }

    @Inject(method = "doStop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$stopLoot(Activity.Context ctx, CallbackInfo ci) {
        // Both are cleared when the activity stops, so no pickup or rally state carries into the
        // next start.
        SoldierLoot.cancel(zentetraAdditions$pickup, ctx);
        RallyHorn.cancel(ctx);
    }
}
