/*
 * Applies lumberjack skill levels to tree chopping, with the level read from
 * SkillTrees.lumberjack. When start computes chop ticks, the count is recomputed with fewer
 * effective logs and a relaxed big-tree flag. Wear on the axe for each log can also be skipped at
 * random.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.lumberjack.LumberjackBalance;
import com.alex.test.village.villagers.lumberjack.behavior.ChopTreeActivity;

import net.zentetra.additions.SkillTrees;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChopTreeActivity.class, remap = false)
abstract class LumberjackSkillsMixin {

    /**
     * The context parameter is start's own argument, captured after the arguments of the
     * redirected chopTicks call.
     */
    @Redirect(
            method = "start",
            remap = false,
            at = @At(value = "INVOKE",
                     remap = false,
                     target = "Lcom/alex/test/village/villagers/lumberjack/LumberjackBalance;chopTicks(IZD)I"))
    private int zentetraAdditions$chopTicks(int logs, boolean twoByTwo, double speed, Activity.Context ctx) {
        try {
            int level = SkillTrees.lumberjack(ctx);
            // From level 100 a 2x2 tree no longer counts as big.
            boolean big = twoByTwo && level < 100;
            // From level 25 each further log has a 20% chance to be chopped together with the next one.
            int n = logs;
            if (level >= 25 && logs > 1) {
                int doubled = 0;
                // A hit counts one merged pair and skips the next log. For example, 5 logs with
                // hits at i=1 and i=4 give doubled 2, so n is 3.
                for (int i = 1; i < logs; i++) if (ctx.level().random.nextFloat() < 0.20F) { doubled++; i++; }
                // This keeps at least one log's worth of ticks.
                n = Math.max(1, logs - doubled);
            }
            return LumberjackBalance.chopTicks(n, big, speed);
        } catch (RuntimeException | LinkageError ignored) {
            // On failure the unmodified arguments are used, so the chopping time matches the
            // original call.
            return LumberjackBalance.chopTicks(logs, twoByTwo, speed);
        }
    }

    // From level 50 half of the log swings don't wear the axe.
    @Inject(method = "wearAxeForLog", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$keenEdge(Activity.Context ctx, CallbackInfo ci) {
        try {
            // nextBoolean supplies the even chance. Cancelling at the head skips that log's wear
            // entirely.
            if (SkillTrees.lumberjack(ctx) >= 50 && ctx.level().random.nextBoolean()) ci.cancel();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
