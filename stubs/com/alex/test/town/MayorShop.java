// Stand-in for the host villages mod: MayorShop, the mayor's shop that pays in the village's own emeralds.
package com.alex.test.town;

import com.alex.test.village.tokens.VillageTokenBinding;
import java.util.UUID;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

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
}
