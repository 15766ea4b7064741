// Stand-in for the host villages mod: MerchantOffer, one line of the visiting merchant's goods
// (plain data: the item, its lot size and full price in emeralds).
package com.alex.test.village.visitors;

import net.minecraft.world.item.Item;

public class MerchantOffer {
    private final Item item;
    private final int lot;
    private final int fullPrice;

    public MerchantOffer(Item item, int lot, int fullPrice) {
        this.item = item;
        this.lot = lot;
        this.fullPrice = fullPrice;
    }

    public Item item() { return item; }

    public int lot() { return lot; }

    /** Emeralds for one lot at the normal price. */
    public int fullPrice() { return fullPrice; }
}
