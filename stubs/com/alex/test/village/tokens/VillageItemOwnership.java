// Stand-in for the host villages mod: VillageItemOwnership, goods made by a village carry its mark.
package com.alex.test.village.tokens;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VillageItemOwnership {
    /** The village's own copy of the goods (bound to it). */
    public static ItemStack produce(ItemStack s, VillageManager village) {
        ItemStack out = s.copy();
        if (village != null) VillageTokenBinding.bind(out, village);
        return out;
    }

    /** A one-item sample of the goods as the village makes them. */
    public static ItemStack materialSample(Item item, VillageManager village) {
        return produce(new ItemStack(item), village);
    }

    /** Unmarked goods, or goods of this village. */
    public static boolean mayUse(ItemStack s, VillageManager village) {
        return !VillageTokenBinding.isBound(s) || VillageTokenBinding.matches(s, village);
    }

    public static boolean mayTrade(ItemStack s, VillageManager village) { return mayUse(s, village); }

    public static boolean isVillagerFood(ItemStack s) { return !s.isEmpty() && s.get(DataComponents.FOOD) != null; }

    /** The food a villager may eat from this stack, or null. */
    public static FoodProperties villagerFood(ItemStack s, NpcEntity npc) {
        return s.isEmpty() ? null : s.get(DataComponents.FOOD);
    }
}
