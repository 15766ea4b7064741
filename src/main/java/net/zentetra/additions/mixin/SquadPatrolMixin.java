/*
 * A single HEAD hook on the static villagePatrolPoint. When DefenderSquads supplies a point, the
 * hook returns it, moved outdoors by OutdoorPatrols when possible, and skips the planner.
 * Otherwise the planner computes the village point as usual.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPatrolPlanner;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.DefenderSquads;
import net.zentetra.additions.OutdoorPatrols;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the village patrol point with the squad's patrol point, when
 * DefenderSquads gives one.
 */
@Mixin(value = GuardPatrolPlanner.class, remap = false)
abstract class SquadPatrolMixin {

    @Inject(method = "villagePatrolPoint", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$squadZone(Activity.Context ctx,
                                                     CallbackInfoReturnable<BlockPos> cir) {
        try {
            BlockPos p = DefenderSquads.patrolPoint(ctx);
            if (p == null) return;            // no squad point: keep the regular one
            // Prefer an outdoor spot for the point, else the point itself.
            BlockPos out = OutdoorPatrols.outdoors(ctx, p);
            // A non-null point is returned either way, so whenever a squad point exists the
            // village point is never computed.
            cir.setReturnValue(out != null ? out : p);
        } catch (RuntimeException | LinkageError ignored) {
            // Unexpected Zentetra internals must never take down the regular planner.
        }
    }
}
