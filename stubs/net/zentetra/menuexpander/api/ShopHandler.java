// Stand-in for Menu Expander API: ShopHandler (an item sold in the Mayor's shop).
package net.zentetra.menuexpander.api;

import com.alex.test.village.VillageManager;
import net.minecraft.server.level.ServerPlayer;

public interface ShopHandler {
    int basePrice();

    /** Null when it may be sold to this player in this village, else the reason shown. */
    String unavailable(VillageManager village, ServerPlayer player);

    /** Hands the bought item over; true when it was given. */
    boolean give(VillageManager village, ServerPlayer player);
}
