// Stand-in for Menu Expander API: TraderStock (extra wares and a ledger in a trader's menu).
package net.zentetra.menuexpander.api;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public interface TraderStock {
    /** What this trader offers this player, or null for nothing. */
    View view(ServerPlayer player, Entity trader);

    /** Buys lot `index` of the view; null when this provider does not sell. */
    Result buy(ServerPlayer player, Entity trader, int index);

    /** The trader's ledger page, or null for none. */
    default Ledger ledger(ServerPlayer player, Entity trader) { return null; }

    record View(String title, String level, int progress, String note, List<Lot> lots, List<String> details) {
        public View(String title, String level, int progress, String note, List<Lot> lots) {
            this(title, level, progress, note, lots, List.of());
        }
    }

    record Lot(ItemStack stack, int price, int left, String reason, boolean rare) { }

    record Result(boolean ok, String message) { }

    record Ledger(String title, String summary, List<Entry> entries) { }

    record Entry(ItemStack icon, String heading, String amount, List<String> lines) { }
}
