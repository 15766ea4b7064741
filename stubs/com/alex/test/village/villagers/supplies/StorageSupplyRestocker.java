// Stand-in for the host villages mod: StorageSupplyRestocker (food and tools a villager takes from Storage; plain chest
// withdrawals).
package com.alex.test.village.villagers.supplies;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageInventory;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import com.alex.test.village.villagers.tools.ToolSelectionHelper;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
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

    /** Whether the villager carries an item of the requirement's tag: in hand, worn or in its pack. */
    public static boolean carriesTool(NpcEntity npc, ProfessionToolRequirement req) {
        for (EquipmentSlot slot : EquipmentSlot.values()) if (npc.getItemBySlot(slot).is(req.toolTag())) return true;
        for (ItemStack s : npc.getInventory().getSlots()) if (s.is(req.toolTag())) return true;
        return false;
    }

    /** The best item of the requirement's tag in the Storage's chests (ToolSelectionHelper.quality) that the villager may
     *  take: one of its allowed tools, any of the tag when those are none; null when there is none. */
    public static ItemStack bestTool(Activity.Context ctx, StorageBuilding storage, ProfessionToolRequirement req) {
        Set<Item> allowed = req.allowedTools(ctx);
        ItemStack best = null;
        for (StorageInventory inv : StorageBuilding.inventories(ctx.level(), storage.chests(ctx.level())))
            for (int i = 0; i < inv.size(); i++) {
                ItemStack s = inv.peek(i);
                if (s.is(req.toolTag()) && storage.mayUse(ctx.level(), s) && (allowed.isEmpty() || allowed.contains(s.getItem()))
                        && (best == null || ToolSelectionHelper.quality(s) > ToolSelectionHelper.quality(best))) best = s;
            }
        return best;
    }

    /** After a Storage visit: food, then the job's tool when it carries none: the best one it may take goes into its pack,
     *  and into its hand when that is empty; returns the food it took. */
    public static int restockAfterStorageVisit(Activity.Context ctx, StorageBuilding storage, ProfessionToolRequirement req) {
        int food = restockFood(ctx, storage);
        if (storage == null || req == null || carriesTool(ctx.npc(), req)) return food;
        ItemStack best = bestTool(ctx, storage, req);
        InventoryManager inv = ctx.npc().getInventory();
        for (int i = 0; i < inv.size() && best != null; i++) {
            if (!inv.getSlot(i).isEmpty()) continue;
            ItemStack tool = storage.withdrawMatchingNear(ctx.level(), storage.getDoorPos(), Double.MAX_VALUE, s -> s == best);
            inv.setSlot(i, tool);
            if (ctx.npc().getMainHandItem().isEmpty()) ctx.npc().setItemSlot(EquipmentSlot.MAINHAND, tool);
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " took the " + tool.getHoverName().getString() + " from Storage");
            break;
        }
        return food;
    }
}
