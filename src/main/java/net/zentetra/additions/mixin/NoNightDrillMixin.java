/*
 * Suppresses guard training at night by short-circuiting BarracksDrills' two static lookups at
 * their head; returning null cancels the lookup. Both lookups share the night test below, which
 * reads the level's day time. drillFor also exempts guards that DefenderSquads puts on the day
 * shift.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.BarracksDrills;

import net.zentetra.additions.DefenderSquads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards train by day: at night BarracksDrills.drillFor yields no drill unless
 * the guard is on the day shift, and inspectionFor yields no inspection at all.
 */
@Mixin(value = BarracksDrills.class, remap = false)
abstract class NoNightDrillMixin {

    /** Night is day time 12500 up to 23500 of the 24000-tick day. */
    @Unique
    private static boolean zentetraAdditions$night(Activity.Context ctx) {
        try {
            // Day time keeps counting past 24000, so the remainder gives the time within the
            // current day. For example, 36000 gives 12000, which is still day, and 37000 gives
            // 13000, which is night.
            long t = ctx.level().getDayTime() % 24000L;
            return t >= 12500L && t < 23500L;
        } catch (RuntimeException | LinkageError ignored) {
            // On failure the hour counts as day, so drills and inspections go ahead as usual.
            return false;
        }
    }

    @Inject(method = "drillFor",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$noNightDrill(Activity.Context ctx, CallbackInfoReturnable<Activity> cir) {
        try {
            if (zentetraAdditions$night(ctx) && !DefenderSquads.dayShift(ctx.npc())) cir.setReturnValue(null);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    @Inject(method = "inspectionFor",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$noNightInspection(Activity.Context ctx, CallbackInfoReturnable<Activity> cir) {
        if (zentetraAdditions$night(ctx)) cir.setReturnValue(null);
    }
}
