/*
 * Adds to the druid's mine regrowth. After each finished mine step, columns are taken from the
 * front of the shared mineBlocks queue and refilled, first as many as the village pays for in
 * cobble, then bonus columns from a per-instance fractional counter. Torches produced by the
 * refills go into the village stock. A second pair of hooks reads danceTimer before and after
 * beginStep and shortens only a freshly started mine-cast step by the configured percentage.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.druid.behavior.DruidActivity;

import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.additions.AutoMines;
import net.zentetra.additions.Config;
import net.zentetra.additions.DruidPayment;
import net.zentetra.additions.VillageStockBridge;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * configurable druid mine regrowth: extra columns paid for in cobble, a block-count multiplier
 * and a shorter mine step.
 */
@Mixin(value = DruidActivity.class, remap = false)
abstract class DruidCobbleMixin {

    /**
     * Queue of columns still waiting to regrow; pollFirst removes each column whether or not it is
     * refilled.
     */
    @Shadow(remap = false)
    @Final
    private Deque<BlockPos> mineBlocks;

    @Shadow(remap = false)
    private int stepTicks;

    @Shadow(remap = false)
    private int danceTimer;

    @Shadow(remap = false)
    private int stepDances;

    /**
     * Fractional bonus columns carried from one finished step to the next; it is zeroed once the
     * queue is empty.
     */
    @Unique
    private double zentetraAdditions$bonusOwed;

    /**
     * after a mine step finishes: regrow paid extra columns, then the configured bonus columns,
     * and hand any torches produced to the village stock.
     */
    @Inject(method = "finishMineStep", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$paidRegrowth(Activity.Context ctx, int stepKey, boolean deep, CallbackInfo ci) {
        try {
            // Without a queue there is nothing to regrow and no torches to hand over.
            if (mineBlocks == null) return;
            int extra = Config.DRUID_COBBLE.get();
            int topped = 0;
            int torches = 0;
            // paid regrowth: only as many columns as the village can pay for
            if (extra > 0 && !mineBlocks.isEmpty() && DruidPayment.paysFor(ctx)) {
                // Never more than the configured extra count nor what DruidPayment reports as
                // available; e.g. extra 5 with 3 available gives a budget of 3.
                int budget = Math.min(extra, DruidPayment.available(ctx));
                // A column that cannot regrow, or has an entity on it, is still polled and dropped
                // without using up the budget, so the loop can empty the queue before it reaches
                // the budget.
                while (topped < budget && !mineBlocks.isEmpty()) {
                    BlockPos column = mineBlocks.pollFirst();
                    if (column == null || !regrowable(ctx, column)) continue;
                    torches += MineRegrowthAccess.zentetraAdditions$fill(ctx, column, stepKey);
                    topped++;
                }
                if (topped > 0) {
                    // Payment is taken afterwards, for the columns actually filled, not for the
                    // budget.
                    DruidPayment.take(ctx, topped);
                    AutoMines.druidPaid(ctx.mgr(), topped);
                }
            }
            // block-count multiplier: a step covers 2 columns (deep) or 1; the fractional
            // surplus is carried over between steps
            int planned = deep ? 2 : 1;
            // The percentage is applied to the planned column count; e.g. DRUID_MINE_BLOCKS 150 on
            // a deep step adds 2*50/100 = 1.0, while 125 on a shallow step adds 0.25 and pays out
            // one column every fourth step.
            zentetraAdditions$bonusOwed += planned
                    * (Config.DRUID_MINE_BLOCKS.get() - 100) / 100.0;
            // Skipped columns cost nothing, so the owed amount drops only when a column is really
            // filled.
            while (zentetraAdditions$bonusOwed >= 1 && !mineBlocks.isEmpty()) {
                BlockPos column = mineBlocks.pollFirst();
                if (column == null || !regrowable(ctx, column)) continue;
                torches += MineRegrowthAccess.zentetraAdditions$fill(ctx, column, stepKey);
                zentetraAdditions$bonusOwed -= 1;
            }
            if (mineBlocks.isEmpty()) zentetraAdditions$bonusOwed = 0; // a finished vein owes nothing
            // Torches from both loops go to the village stock in a single stack.
            if (torches > 0) VillageStockBridge.put(ctx, new ItemStack(Items.TORCH, torches));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** danceTimer as it was before beginStep ran. */
    @Unique
    private int zentetraAdditions$timerBefore = Integer.MIN_VALUE;

    /**
     * the mine step time follows the configured percentage. the timer is sampled before and
     * after beginStep so only a freshly started step is scaled.
     */
    @Inject(method = "beginStep", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$stepTimerBefore(Activity.Context ctx, CallbackInfo ci) {
        // Saved so the TAIL hook can tell whether this beginStep call changed danceTimer.
        zentetraAdditions$timerBefore = danceTimer;
    }

    @Inject(method = "beginStep", at = @At("TAIL"), remap = false, require = 0)
    private void zentetraAdditions$quickerMineStep(Activity.Context ctx, CallbackInfo ci) {
        try {
            // Goes on only when beginStep has just set danceTimer to stepTicks, meaning a new step
            // started; a call that left the timer as it was does not shrink the step again.
            if (danceTimer != stepTicks || danceTimer == zentetraAdditions$timerBefore) return;
            // only mine casts are shortened
            if (ctx.npc().getDruidCast() != NpcEntity.DruidCast.MINE) return;
            int pct = Config.DRUID_MINE_TIME.get();
            // Nothing is scaled at 100% or above, or when stepTicks is not positive.
            if (pct >= 100 || stepTicks <= 0) return;
            // Rounded and never under 1 tick; e.g. stepTicks 40 at 50% gives 20, and stepDances 3
            // at 50% gives 1.5, rounded to 2.
            int scaled = Math.max(1, Math.round(stepTicks * pct / 100f));
            stepTicks = scaled;
            danceTimer = scaled;
            stepDances = Math.max(1, Math.round(stepDances * pct / 100f));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * A column counts only if its block can regrow and no entity stands on it.
     */
    private static boolean regrowable(Activity.Context ctx, BlockPos p) {
        return MineRegrowthAccess.zentetraAdditions$canRegrow(ctx.level(), p)
                && !MineRegrowthAccess.zentetraAdditions$hasEntityAt(ctx.level(), p);
    }
}
