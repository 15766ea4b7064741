/*
 * Post-processes the patrol point that GuardPatrolPlanner.villagePatrolPoint picks. At return,
 * OutdoorPatrols sees the context and the chosen point and may substitute another.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPatrolPlanner;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.OutdoorPatrols;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets OutdoorPatrols move the point GuardPatrolPlanner.villagePatrolPoint
 * returns; a null answer keeps the original point.
 */
@Mixin(value = GuardPatrolPlanner.class, remap = false)
abstract class OutdoorPatrolMixin {

    @Inject(method = "villagePatrolPoint",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$outdoors(Activity.Context ctx, CallbackInfoReturnable<BlockPos> cir) {
        try {
            // The target's point, possibly null, is handed to OutdoorPatrols. Only a non-null
            // answer replaces it, and any runtime error or linkage failure keeps the planner's
            // point.
            BlockPos moved = OutdoorPatrols.outdoors(ctx, cir.getReturnValue());
            if (moved != null) cir.setReturnValue(moved);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
