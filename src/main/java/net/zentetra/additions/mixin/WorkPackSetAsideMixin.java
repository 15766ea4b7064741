/*
 * Observes the int array that EatActivity.setAside returns and passes it, together with the
 * context's NPC, to WorkPack.setAside. The returned array itself is not replaced, and a failing
 * hook is ignored.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;

import net.zentetra.additions.WorkPack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Capture the set-aside. The counts EatActivity.setAside() returns are handed to
 * WorkPack.setAside for the NPC. require=0 keeps a changed signature from breaking the game. */
@Mixin(value = EatActivity.class, remap = false)
abstract class WorkPackSetAsideMixin {

    /**
     * RETURN fires at every return point of setAside, and the handler is static to match the
     * static target.
     */
    @Inject(method = "setAside", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$keepWorkPack(Activity.Context ctx, CallbackInfoReturnable<int[]> cir) {
        try { WorkPack.setAside(ctx.npc(), cir.getReturnValue()); }
        catch (RuntimeException | LinkageError ignored) {}
    }
}
