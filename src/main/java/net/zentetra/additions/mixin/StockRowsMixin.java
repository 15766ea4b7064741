/*
 * Reworks the stock reserve limits when Config.STOCK_ROWS_ON is enabled. Before addRow and editRow
 * run, rows from rows(village) are counted per producing profession, and the call is refused once
 * that producer reaches Config.STOCK_ROWS rows or Config.STOCK_ONCE once rows. Two constant
 * modifiers replace the int literals 24 and 8 in those methods with Integer.MAX_VALUE under the
 * same switch. Every hook re-reads the config on each call.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.core.Profession;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When enabled, stock row limits are judged per producing profession
 * instead of across the whole village, and the shared caps are lifted.
 * Items without a producer keep the original limits.
 */
@Mixin(value = StockReserves.class, remap = false)
abstract class StockRowsMixin {

    /**
     * Shadow of the target's own rows(village), so the counts below are taken from the same list
     * StockReserves keeps.
     */
    @Shadow(remap = false)
    public abstract List<StockReserves.Row> rows(UUID village);

    // Whether the current call's item has a producer, so the shared caps may be lifted.
    private boolean zentetraAdditions$lift;

    /**
     * Refuses a new row when the item's producer already has STOCK_ROWS rows,
     * or, for a once row, STOCK_ONCE once rows.
     */
    @Inject(method = "addRow", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void zentetraAdditions$perMaker(UUID village, Item item, boolean once,
                                             boolean forPlayer, int count,
                                             ServerPlayer by, long now,
                                             CallbackInfoReturnable<Boolean> cir) {
        this.zentetraAdditions$lift = false;
        try {
            if (!Config.on(Config.STOCK_ROWS_ON)) {
                return;
            }
            // Items with no producing profession fall through to the original method unchanged.
            Profession maker = StockReserves.producerOf(item);
            if (maker == null) {
                return;
            }
            this.zentetraAdditions$lift = true;
            // rows counts every row of this producer; open counts only its once rows.
            int rows = 0;
            int open = 0;
            for (StockReserves.Row r : this.rows(village)) {
                if (StockReserves.producerOf(r.item) != maker) {
                    continue;
                }
                rows++;
                if (r.once()) {
                    open++;
                }
            }
            // Example with STOCK_ROWS 5 and STOCK_ONCE 2: a producer with 3 rows, 2 of them once
            // rows, may add a normal row (3 < 5) but not a once row (2 >= 2).
            if (rows >= Config.STOCK_ROWS.get()
                    || (once && open >= Config.STOCK_ONCE.get())) {
                // Setting a return value on a cancellable HEAD injection cancels the call, so
                // addRow returns false without adding the row.
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError e) {
            // The original limits apply.
        }
    }

    /**
     * Refuses turning an existing row into a once row when its producer
     * already has STOCK_ONCE once rows.
     */
    @Inject(method = "editRow", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void zentetraAdditions$perMakerOnce(UUID village, UUID rowId, int count,
                                                 boolean once, boolean forPlayer, CallbackInfo ci) {
        this.zentetraAdditions$lift = true;
        try {
            // Only edits that set once are checked. Turning a once row back into a normal row is
            // never blocked here.
            if (!once || !Config.on(Config.STOCK_ROWS_ON)) {
                return;
            }
            List<StockReserves.Row> rows = this.rows(village);
            StockReserves.Row row = null;
            // Finds the row by id in the same list that is counted below.
            for (StockReserves.Row r : rows) {
                if (r.id.equals(rowId)) {
                    row = r;
                }
            }
            // An unknown id, or a row already marked once, is left to the original method, since
            // that edit cannot raise the once count.
            if (row == null || row.once()) {
                return;
            }
            // maker may be null here; rows whose producerOf is also null are then counted together
            // as one group.
            Profession maker = StockReserves.producerOf(row.item);
            int open = 0;
            for (StockReserves.Row r : rows) {
                if (r.once() && StockReserves.producerOf(r.item) == maker) {
                    open++;
                }
            }
            if (open >= Config.STOCK_ONCE.get()) {
                // Cancelling a void method just skips the edit; the caller gets no refusal value.
                ci.cancel();
            }
        } catch (RuntimeException | LinkageError e) {
            // The original limits apply.
        }
    }

    // With per-producer limits on, the shared row caps are lifted; with them
    // off, the original caps stay.
    @ModifyConstant(method = "addRow", constant = @Constant(intValue = 24),
                    remap = false, require = 0)
    private int zentetraAdditions$noSharedRows(int defaultMax) {
        // Replaces every int literal 24 in addRow. The config is read on each call, so toggling it
        // takes effect at once.
        return Config.on(Config.STOCK_ROWS_ON) && this.zentetraAdditions$lift
                ? Integer.MAX_VALUE : defaultMax;
    }

    @ModifyConstant(method = {"addRow", "editRow"}, constant = @Constant(intValue = 8),
                    remap = false, require = 0)
    private int zentetraAdditions$noSharedOnce(int defaultMax) {
        // Applies to the literal 8 in both addRow and editRow, the two methods whose once rows the
        // injections above count.
        return Config.on(Config.STOCK_ROWS_ON) && this.zentetraAdditions$lift
                ? Integer.MAX_VALUE : defaultMax;
    }
}
