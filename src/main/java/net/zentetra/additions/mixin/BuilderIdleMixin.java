/*
 * Injects into BuilderActivity.doTick just before its call to pickLeastRecentlyVisited. When
 * IdleBuilderHook.tick returns true, the tick ends with RUNNING and the pick does not happen that
 * tick. doStop tells the hook to stop as well, so work it started ends with the activity.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;

import net.zentetra.additions.IdleBuilderHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Idle builders: before the builder picks the least recently visited building,
 * {@link IdleBuilderHook} may give it work instead.
 */
@Mixin(targets = "com.alex.test.village.villagers.builder.behavior.BuilderActivity", remap = false)
public abstract class BuilderIdleMixin {

    @Inject(method = "doTick", cancellable = true, remap = false,
            at = @At(value = "INVOKE",
                    target = "Lcom/alex/test/village/villagers/builder/behavior/BuilderActivity;pickLeastRecentlyVisited(Lcom/alex/test/village/brain/Activity$Context;)Lcom/alex/test/village/building/Building;"))
    private void zentetraAdditions$idleWork(Activity.Context ctx,
            CallbackInfoReturnable<Activity.Status> cir) {
        // false falls through to the core pick on the same tick, so the hook only ever adds work
        // ahead of the usual building choice.
        if (IdleBuilderHook.tick(ctx)) {
            cir.setReturnValue(Activity.Status.RUNNING);
        }
    }

    @Inject(method = "doStop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$idleStop(Activity.Context ctx, CallbackInfo ci) {
        // Runs at HEAD, before the body of the core's doStop.
        IdleBuilderHook.stop(ctx);
    }
}
