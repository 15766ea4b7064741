// Stand-in for Minecraft: MerchantContainer (plain: two payment slots and a result slot that follows the offers).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    private MerchantOffer activeOffer;

    public MerchantContainer(Merchant merchant) {
        super(3);
        this.merchant = merchant;
    }

    public MerchantOffer getActiveOffer() { return activeOffer; }

    /** Puts the result of the first offer the payment satisfies (payment in either order) into slot 2. */
    public void updateSellItem() {
        ItemStack a = getItem(0), b = getItem(1);
        if (a.isEmpty()) { a = b; b = ItemStack.EMPTY; }
        activeOffer = null;
        ItemStack result = ItemStack.EMPTY;
        if (!a.isEmpty()) {
            MerchantOffer o = merchant.getOffers().getRecipeFor(a, b, 0);
            if (o == null && !b.isEmpty()) o = merchant.getOffers().getRecipeFor(b, a, 0);
            if (o != null && !o.isOutOfStock()) { activeOffer = o; result = o.assemble(); }
        }
        super.setItem(2, result);
        merchant.notifyTradeUpdated(result);
    }
}
