// Stand-in for the host villages mod: MerchantPricing, the merchant's lot sizes and live prices
// (plain: a lot is a quarter stack; the price falls as the village sells more of an item).
package com.alex.test.village.visitors;

import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.economy.MarketMemory;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MerchantPricing {
    /** How much each lot already sold lowers the price. */
    public static final double DROP_PER_LOT = 0.02;
    /** The lowest share of the full price the merchant pays. */
    public static final double FLOOR = 0.5;

    private MerchantPricing() {}

    /** Items in one lot of this item. */
    public static int lotSize(Item item) {
        return Math.max(1, new ItemStack(item).getMaxStackSize() / 4);
    }

    /** The merchant's price right now, in cents, for a lot of the item. */
    public static int liveCents(ServerLevel level, VillageManager mgr, VisitorEntity merchant, Item item,
                                int fullPrice) {
        double sold = MarketMemory.get(level.getServer()).lotsSold(mgr.getVillageId(),
                BuiltInRegistries.ITEM.getKey(item).toString());
        return MarketMemory.centsAt(fullPrice, Math.max(FLOOR, 1.0 - DROP_PER_LOT * sold));
    }
}
