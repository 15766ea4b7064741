// Stand-in for the host villages mod: MayorShop, the mayor's shop that pays in the village's own emeralds (its goods are
// what other mods sell through Menu Expander's shop; the page opens on a right-click at the mayor).
package com.alex.test.town;

import com.alex.test.village.VillageManager;
import com.alex.test.village.names.VillageNames;
import com.alex.test.village.tokens.VillageTokenBinding;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import net.zentetra.menuexpander.api.ShopHandler;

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

    /** Opens the shop for the player: each item on sale with its price, and why it can't be bought when it can't. */
    public static void open(ServerPlayer player, VillageManager village) {
        List<MenuExpanderApi.PageLine> lines = new ArrayList<>();
        lines.add(new MenuExpanderApi.PageLine("Your village emeralds: "
                + villageEmeralds(player.getInventory(), village.getVillageId()), 0xFFFFFF));
        for (var e : MenuExpanderApi.shopHandlers().entrySet()) {
            ShopHandler h = e.getValue();
            String why = h.unavailable(village, player);
            lines.add(new MenuExpanderApi.PageLine(e.getKey() + ": " + h.basePrice() + " emeralds"
                    + (why == null ? "" : " (" + why + ")"), why == null ? 0x55FF55 : 0xAAAAAA));
        }
        MenuExpanderApi.openPage(player, VillageNames.plain(village, VillageNames.Form.TITLE) + ": the Mayor's shop", lines);
    }
}
