// Stand-in for the host villages mod: StorageSupplyRestocker (food and tools a villager takes from Storage).
package com.alex.test.village.villagers.supplies;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class StorageSupplyRestocker {
    /** Food a villager likes to carry. */
    public static final int FOOD_TARGET = 8;

    private StorageSupplyRestocker() {}

    private static boolean isFood(ItemStack s) { return s != null && !s.isEmpty() && s.get(DataComponents.FOOD) != null; }

    public static int countCarriedFood(Activity.Context ctx) {
        int n = 0;
        for (ItemStack s : ctx.npc().getInventory().getSlots()) if (isFood(s)) n += s.getCount();
        return n;
    }

    /** Food the villager carries, by item, best-tasting first (the shelves as the villager knows them). */
    public static Map<Item, Integer> foodOnShelves(Activity.Context ctx, StorageBuilding storage, StockReserves reserves) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (ItemStack s : ctx.npc().getInventory().getSlots())
            if (isFood(s)) out.merge(s.getItem(), s.getCount(), Integer::sum);
        Map<Item, Integer> sorted = new LinkedHashMap<>();
        out.entrySet().stream()
                .sorted((a, b) -> Float.compare(FoodCatalog.baseTaste(b.getKey()), FoodCatalog.baseTaste(a.getKey())))
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /** This villager's share: the target, no more than the largest shelf. */
    public static int fairFoodTarget(Activity.Context ctx, Map<Item, Integer> shelved, int greatest) {
        return Math.min(FOOD_TARGET, Math.max(0, greatest));
    }

    /** Food still wanted to reach the target (the stand-in does not walk chests, so nothing is moved). */
    public static int restockFood(Activity.Context ctx, StorageBuilding storage) {
        return Math.max(0, FOOD_TARGET - countCarriedFood(ctx));
    }

    /** After a Storage visit: food, then the job's tool; returns the food still wanted. */
    public static int restockAfterStorageVisit(Activity.Context ctx, StorageBuilding storage, ProfessionToolRequirement req) {
        return restockFood(ctx, storage);
    }
}
