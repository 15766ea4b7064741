// Stand-in for the host villages mod: MarketPrices, the village market's base prices in emeralds
// per full stack (plain: a price table; 0 for an item without a price).
package com.alex.test.village.economy;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class MarketPrices {
    private static Map<Item, Integer> table;

    private MarketPrices() {}

    private static Map<Item, Integer> table() {
        if (table == null) {
            table = Map.ofEntries(
                    Map.entry(Items.WHEAT, 8), Map.entry(Items.BREAD, 16), Map.entry(Items.BAKED_POTATO, 12),
                    Map.entry(Items.PORKCHOP, 16), Map.entry(Items.EGG, 4), Map.entry(Items.LEATHER, 24),
                    Map.entry(Items.FEATHER, 8), Map.entry(Items.STRING, 8), Map.entry(Items.ARROW, 8),
                    Map.entry(Items.COBBLESTONE, 2), Map.entry(Items.STONE, 4), Map.entry(Items.DIRT, 1),
                    Map.entry(Items.STICK, 2), Map.entry(Items.COAL, 16), Map.entry(Items.CHARCOAL, 16),
                    Map.entry(Items.RAW_IRON, 32), Map.entry(Items.IRON_INGOT, 48), Map.entry(Items.GOLD_INGOT, 64),
                    Map.entry(Items.DIAMOND, 256));
        }
        return table;
    }

    /** Emeralds a full stack of the item is worth; 0 when the market has no price for it. */
    public static int basePrice(Item item) {
        return table().getOrDefault(item, 0);
    }
}
