// Stand-in for the host villages mod: StorageSupplyRestocker (food and tools a villager takes from Storage; plain chest
// withdrawals).
package com.alex.test.village.villagers.supplies;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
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

    /** The Storage's food by item that this villager's job may take beyond the village's reserves, best-tasting first. */
    public static Map<Item, Integer> foodOnShelves(Activity.Context ctx, StorageBuilding storage, StockReserves reserves) {
        Map<Item, Integer> sorted = new LinkedHashMap<>();
        storage.countResourceByItem(ctx.level(), StorageBuilding.ResourceType.FOOD, null).entrySet().stream()
                .sorted((a, b) -> Float.compare(FoodCatalog.baseTaste(b.getKey()), FoodCatalog.baseTaste(a.getKey())))
                .forEach(e -> {
                    int free = Math.min(e.getValue(), reserves.free(ctx.mgr(), ctx.level(), e.getKey(), ctx.npc().getProfession()));
                    if (free > 0) sorted.put(e.getKey(), free);
                });
        return sorted;
    }

    /** This villager's share: the target, no more than the largest shelf. */
    public static int fairFoodTarget(Activity.Context ctx, Map<Item, Integer> shelved, int greatest) {
        return Math.min(FOOD_TARGET, Math.max(0, greatest));
    }

    /** At the Storage: takes food from its chests up to the villager's share, best-tasting first; returns how many it took. */
    public static int restockFood(Activity.Context ctx, StorageBuilding storage) {
        if (storage == null) return 0;
        Map<Item, Integer> shelves = foodOnShelves(ctx, storage, StockReserves.get(ctx.level().getServer()));
        int greatest = 0;
        for (int n : shelves.values()) greatest = Math.max(greatest, n);
        int want = fairFoodTarget(ctx, shelves, greatest) - countCarriedFood(ctx), took = 0;
        for (Map.Entry<Item, Integer> shelf : shelves.entrySet()) {
            int left = Math.min(want - took, shelf.getValue());
            for (BlockPos chest : storage.chests(ctx.level())) {
                if (left <= 0) break;
                ItemStack got = storage.withdrawItemFromChest(ctx.level(), chest, new ItemStack(shelf.getKey()), left);
                if (got.isEmpty()) continue;
                if (!ctx.npc().getInventory().addItem(got)) {
                    storage.depositItems(ctx.level(), got);
                    return took;
                }
                left -= got.getCount();
                took += got.getCount();
            }
        }
        return took;
    }

    /** After a Storage visit: food, then the job's tool; returns the food it took. */
    public static int restockAfterStorageVisit(Activity.Context ctx, StorageBuilding storage, ProfessionToolRequirement req) {
        return restockFood(ctx, storage);
    }
}
