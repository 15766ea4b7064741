// Stand-in for Menu Expander API: MarketSource (what the Tradesman's market screen asks for and sends back).
package net.zentetra.menuexpander.api;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public interface MarketSource {
    /** The market as this player sees it at this Tradesman, or null for no market. */
    View view(ServerPlayer player, Entity tradesman);

    /** Carries out a screen action (buy, sell, price, want, ...) with its text arguments. */
    Result act(ServerPlayer player, Entity tradesman, String action, List<String> args);

    record View(String title, String note, boolean canBuy, boolean canSell, List<Lot> lots, List<Shop> shops,
                List<Destination> destinations, List<Listing> listings, List<Stock> stock, int used, int allowed,
                int belowPct, int abovePct, int emeralds, Extra extra) {
        public View(String title, String note, boolean canBuy, boolean canSell, List<Lot> lots, List<Shop> shops,
                    List<Destination> destinations, List<Listing> listings, List<Stock> stock, int used, int allowed,
                    int belowPct, int abovePct, int emeralds) {
            this(title, note, canBuy, canSell, lots, shops, destinations, listings, stock, used, allowed, belowPct,
                    abovePct, emeralds, null);
        }
    }

    record Lot(int id, ItemStack stack, int lot, int price, int left, double value) {
        public Lot(int id, ItemStack stack, int lot, int price, int left) { this(id, stack, lot, price, left, 0); }
    }

    record Listing(int id, ItemStack stack, int lot, int price, int left, int stock, boolean paused, int lo, int hi,
                   double value) {
        public Listing(int id, ItemStack stack, int lot, int price, int left, int stock, boolean paused, int lo, int hi) {
            this(id, stack, lot, price, left, stock, paused, lo, hi, 0);
        }
    }

    record Destination(String id, String label) { }

    record Shop(String village, String where, String people, List<String> goods) { }

    record Stock(ItemStack stack, int count, double value) { }

    record Wanted(int id, ItemStack sample, String asks, int lot, int price, int lots, String villageName, String where,
                  int daysLeft, int have, double value) { }

    record Quote(String item, String ench, int level, double value, String reason) { }

    record Extra(String name, boolean on, List<Wanted> wanted, List<Wanted> mine, int open, int allowed, int feePct,
                 int wantedDays, Quote quote, List<String> enchantedGoods) { }

    record Result(boolean ok, String message) { }
}
