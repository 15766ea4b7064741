/*
 * Hooks ArcherActivity so rally horn and squad escort orders take priority over the archer's usual
 * duties. While rallied or escorting, lookout, orders and target practice end at once; out of
 * combat, doTick follows the horn instead of reaching guard post handling, and stopping the
 * activity clears the rally state. It reads and writes the activity's own combat cooldown and
 * patrol move through shadows.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.archer.behavior.ArcherActivity;

import net.zentetra.additions.DefenderSquads;
import net.zentetra.additions.RallyHorn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArcherActivity.class, remap = false)
abstract class ArcherRallyMixin {

	/**
	 * Shadowed from ArcherActivity; the rally hook reads the cooldown and may stop and clear the
	 * patrol move.
	 */
	@Shadow(remap = false) private int combatCooldown;
	@Shadow(remap = false) private MoveActivity patrolMove;

	@Shadow(remap = false)
	protected abstract void cancelLookout(Activity.Context ctx);

	@Shadow(remap = false)
	protected abstract void cancelPatrol(Activity.Context ctx);

	/** once tickLookout has cancelled the target practice, also cancel the patrol */
	@Inject(method = "tickLookout", remap = false, at = @At(value = "INVOKE", shift = At.Shift.AFTER, remap = false,
			target = "Lcom/alex/test/village/villagers/archer/behavior/ArcherActivity;cancelTargetPractice(Lcom/alex/test/village/brain/Activity$Context;)V"))
	private void zentetraAdditions$endPatrolFirst(Activity.Context ctx,
			CallbackInfoReturnable<Activity.Status> cir) {
		// Runs right after tickLookout cancels target practice, so the patrol ends in the same
		// step.
		cancelPatrol(ctx);
	}

	/** while rallied or escorting, drop the lookout and skip lookout, orders and practice */
	@Inject(method = {"tickLookout", "tickOrders", "tickTargetPractice"}, at = @At("HEAD"),
			cancellable = true, remap = false)
	private void zentetraAdditions$skipWhileRallied(Activity.Context ctx,
			CallbackInfoReturnable<Activity.Status> cir) {
		try {
			if (RallyHorn.isRallied(ctx.npc()) || DefenderSquads.escorting(ctx.npc())) {
				cancelLookout(ctx);
				// Returning DONE skips the rest of the hooked method, so no new lookout, order or
				// practice begins this tick.
				cir.setReturnValue(Activity.Status.DONE);
			}
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	/** out of combat, follow the rally horn before the guard post handling; a running
	  * patrol move is stopped and the walk to the horn restarted */
	@Inject(method = "doTick", cancellable = true, remap = false,
			at = @At(value = "INVOKE", remap = false,
					target = "Lcom/alex/test/village/villagers/guard/settings/GuardSettings;useGuardPosts()Z"))
	private void zentetraAdditions$rally(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
		// An archer still in combat cooldown keeps fighting and ignores the horn.
		if (combatCooldown > 0) return;
		if (RallyHorn.follow(ctx)) {
			if (patrolMove != null) { patrolMove.stop(ctx); patrolMove = null; RallyHorn.walkAgain(ctx); }
			// Returning RUNNING here skips the useGuardPosts call and the rest of doTick for this
			// tick.
			cir.setReturnValue(Activity.Status.RUNNING);
		}
	}

	/** clears the rally state when the activity stops */
	@Inject(method = "doStop", at = @At("HEAD"), remap = false)
	private void zentetraAdditions$stopRally(Activity.Context ctx, CallbackInfo ci) {
		RallyHorn.cancel(ctx);
	}
}
