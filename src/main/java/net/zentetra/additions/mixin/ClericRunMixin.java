/*
 * After the stock beginRetreat sets a retreat goal, replaces it with a spot from SquadAid when
 * SquadAid returns one.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.zentetra.additions.SquadAid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A retreating Cleric runs to the spot SquadAid picks, when it picks one. */
@Mixin(value = ClericActivity.class, remap = false)
abstract class ClericRunMixin {

    /**
     * The stock retreat target, overwritten in place by this hook.
     */
    @Shadow(remap = false) private BlockPos retreatGoal;

    @Inject(method = "beginRetreat", at = @At("TAIL"), remap = false, require = 0)
    private void zentetraAdditions$toTheSquad(Activity.Context ctx, Mob from,
                                               CallbackInfo ci) {
        try {
            // A null goal after the stock method means no retreat spot was set, and none is
            // supplied here.
            if (retreatGoal == null) return;
            BlockPos to = SquadAid.runTo(ctx, from);
            // A null from SquadAid leaves the stock goal in place.
            if (to != null) retreatGoal = to;
        } catch (RuntimeException | LinkageError hookFault) {
            // the stock retreat goal stays
        }
    }
}
