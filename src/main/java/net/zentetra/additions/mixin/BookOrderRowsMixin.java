/*
 * Swaps the int 8 in BookOrders.add for the configured BOOK_ROWS while STOCK_ROWS_ON is set. It
 * keeps 8 when that setting is off or reading the config throws.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.enchanter.BookOrders;

import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the core's limit of 8 book orders with {@link Config#BOOK_ROWS} when
 * stock rows are on.
 */
@Mixin(value = BookOrders.class, remap = false)
abstract class BookOrderRowsMixin {

    @ModifyConstant(method = "add", constant = @Constant(intValue = 8), remap = false, require = 0)
    private int zentetraAdditions$bookRows(int cap) {
        try {
            // With no ordinal, every int 8 in add is passed through here, not only the limit.
            return Config.on(Config.STOCK_ROWS_ON) ? Config.BOOK_ROWS.get() : cap;
        } catch (RuntimeException | LinkageError ignored) {
            return cap;
        }
    }
}
