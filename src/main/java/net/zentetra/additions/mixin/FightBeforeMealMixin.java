/*
 * Delays a villager's critical-hunger override while EatBeforeStarving says he should wait for a
 * fight. The wrapper sits around the isCritical call inside checkOverrides and receives that
 * method's activity context. Critical hunger stays false as it was, and true becomes false
 * whenever the villager waits.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.stats.HungerSystem;
import com.alex.test.village.stats.VillagerStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.zentetra.additions.EatBeforeStarving;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A villager who can fight should fight before he eats. Critical hunger only
 * overrides the current activity when {@link EatBeforeStarving} does not hold
 * the villager back for a fight.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class FightBeforeMealMixin {

    /** {@code HungerSystem.isCritical(stats)} inside {@code checkOverrides}. */
    @WrapOperation(
        method = "checkOverrides",
        at = @At(
            value = "INVOKE",
            remap = false,
            target = "Lcom/alex/test/village/stats/HungerSystem;isCritical(Lcom/alex/test/village/stats/VillagerStats;)Z"
        ),
        remap = false,
        require = 0
    )
    private boolean zentetraAdditions$fightFirst(
        HungerSystem rules,
        VillagerStats stats,
        Operation<Boolean> original,
        Activity.Context ctx
    ) {
        // When hunger is not critical the answer stays false and EatBeforeStarving is never asked.
        if (!original.call(rules, stats)) return false;
        // Critical hunger is reported only if the villager, given his current hunger value, is not
        // held back for a fight.
        return !EatBeforeStarving.waitsForFight(ctx.npc(), stats.hunger);
    }
}
