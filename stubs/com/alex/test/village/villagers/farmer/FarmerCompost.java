// Stand-in for the host villages mod: FarmerCompost (which items a farmer may put in the composter).
package com.alex.test.village.villagers.farmer;

import java.util.Set;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class FarmerCompost {
    private static final Set<Item> COMPOSTABLE = Set.of(Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS);

    private FarmerCompost() {}

    public static boolean mayCompost(Item item) { return COMPOSTABLE.contains(item); }
}
