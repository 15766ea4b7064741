// Stand-in for the host villages mod: MayorShop, the mayor's shop that is paid in the village's own emeralds (its goods are
// what other mods sell through Menu Expander's shop; Menu Expander's shop screen opens on a right-click at the mayor).
package com.alex.test.town;

import com.alex.test.village.VillageManager;
import com.alex.test.village.tokens.VillageTokenBinding;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.menuexpander.Screens;

public class MayorShop {
    /** An emerald bound to this village. */
    public static boolean isVillageEmerald(ItemStack s, UUID village) {
        if (s.isEmpty() || !s.is(Items.EMERALD)) return false;
        VillageTokenBinding b = VillageTokenBinding.read(s);
        return b != null && b.townHallId().equals(village);
    }

    /** How many of the village's emeralds the inventory holds. */
    public static int villageEmeralds(Inventory inv, UUID village) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isVillageEmerald(s, village)) n += s.getCount();
        }
        return n;
    }

    /** Takes this many of the village's emeralds from the inventory; false, taking none, when it holds fewer. */
    public static boolean pay(Inventory inv, UUID village, int price) {
        if (villageEmeralds(inv, village) < price) return false;
        for (int i = 0; i < inv.getContainerSize() && price > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!isVillageEmerald(s, village)) continue;
            int n = Math.min(price, s.getCount());
            s.shrink(n);
            price -= n;
        }
        return true;
    }

    /** Opens the shop for the player: Menu Expander's shop screen, each item on sale with its price. */
    public static void open(ServerPlayer player, VillageManager village) {
        Screens.shop(player, village);
    }
}
