// Stand-in for Minecraft: MerchantOffers (plain: a list of offers).
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {}

    /** The offer at the hint when the payment satisfies it, otherwise the first that it satisfies, or null. */
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int hint) {
        if (hint >= 0 && hint < size() && get(hint).satisfiedBy(a, b)) return get(hint);
        for (MerchantOffer o : this) if (o.satisfiedBy(a, b)) return o;
        return null;
    }
}
