/*
 * Injects at the head of three ArcherActivity methods; require = 0 keeps startup going if a target
 * is missing, and any thrown error is swallowed so the archer's own code runs on.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.archer.behavior.ArcherActivity;

import net.zentetra.additions.ArcherRegroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the archer's let-down, tick and stop to {@link ArcherRegroup}, which may
 * take over the tick by returning a status.
 */
@Mixin(value = ArcherActivity.class, remap = false)
abstract class ArcherRegroupMixin {

	@Inject(method = "letDown", at = @At("HEAD"), remap = false, require = 0)
	private void zentetraAdditions$backedOff(Activity.Context ctx, String reason, CallbackInfo ci) {
		// Passes the reason string through before the original letDown runs.
		try { ArcherRegroup.letDown(ctx, reason); } catch (RuntimeException | LinkageError ignored) {}
	}

	@Inject(method = "doTick", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void zentetraAdditions$regroup(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
		try {
			Activity.Status s = ArcherRegroup.tick(ctx);
			// A null status means ArcherRegroup declines and the original doTick continues; any
			// other status ends this tick with that value.
			if (s != null) cir.setReturnValue(s);
		} catch (RuntimeException | LinkageError ignored) {}
	}

	@Inject(method = "doStop", at = @At("HEAD"), remap = false, require = 0)
	private void zentetraAdditions$stop(Activity.Context ctx, CallbackInfo ci) {
		// Called before the original doStop, so ArcherRegroup is told whenever the activity stops.
		try { ArcherRegroup.stop(ctx); } catch (RuntimeException | LinkageError ignored) {}
	}
}
