// Stand-in for the host villages mod: DepositActivity, bring the villager's work products (a soldier's: his loot) to the
// Storage, beside the chest that takes them (plain: real deposits into the Storage's chests; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.archer.ArcherBowUtils;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import com.alex.test.village.visitors.MadeToday;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DepositActivity extends Activity {
    /** Food a villager keeps in a slot as its packed lunch (its own products go to Storage all the same). */
    public static final int LUNCH = 16;

    private StorageBuilding storage;
    private MoveActivity move;
    private BlockPos chest;

    @Override
    public String name() {
        return "depositing at the Storage";
    }

    /** The Storage to bring things to: the nearest valid one of the village. */
    public StorageBuilding selectStorage(Context ctx) {
        return FetchFromStorageActivity.nearestStorage(ctx);
    }

    /** A soldier (a Guard, Captain, Mage or Cleric) makes nothing: what he carries is his gear and lunch, or loot. */
    private static boolean soldier(NpcEntity npc) {
        Profession p = npc.getProfession();
        return p != null && (p.isGuardLike() || p == Profession.MAGE || p == Profession.CLERIC);
    }

    /** Per slot, how many items the villager keeps: everything except its profession's products, and of food no more
     *  than a packed lunch; a soldier keeps only his weapon, armour and arrows (with a bow) and a lunch of food that
     *  hasn't gone off. */
    public static int[] keptPerSlot(Context ctx) {
        NpcEntity npc = ctx.npc();
        boolean soldier = soldier(npc);
        ItemStack[] slots = npc.getInventory().getSlots();
        int[] kept = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s == null || s.isEmpty()) continue;
            boolean lunch = s.get(DataComponents.FOOD) != null
                    && !(soldier && FoodCatalog.tier(s, null) == FoodCatalog.Tier.SPOILED);
            kept[i] = ProfessionSupplyRules.isProfessionProduct(npc, s) ? 0 : lunch ? Math.min(LUNCH, s.getCount())
                    : !soldier || s.isDamageableItem() || ArcherBowUtils.isArrow(s) && ArcherBowUtils.hasBow(npc.getInventory())
                    ? s.getCount() : 0;
        }
        return kept;
    }

    /** Copies of what would be deposited, slot by slot. */
    public static List<ItemStack> depositableStacks(Context ctx) {
        ItemStack[] slots = ctx.npc().getInventory().getSlots();
        int[] kept = keptPerSlot(ctx);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s != null && s.getCount() > kept[i]) out.add(s.copyWithCount(s.getCount() - kept[i]));
        }
        return out;
    }

    /** How many items a deposit run would bring to Storage. */
    public static int countDepositable(Context ctx) {
        int n = 0;
        for (ItemStack s : depositableStacks(ctx)) n += s.getCount();
        return n;
    }

    /** Goes to the Storage with what it has to put away (nothing to put away: no trip). */
    @Override
    protected void start(Context ctx) {
        List<ItemStack> goods = depositableStacks(ctx);
        storage = goods.isEmpty() ? null : selectStorage(ctx);
        chest = null;
        if (storage != null)
            for (BlockPos c : storage.getFunctionalBlocks())
                if (chest == null && storage.chestCanAccept(ctx.level(), c, goods.get(0))) chest = c;
        move = FetchFromStorageActivity.walkTo(ctx, storage, chest);
    }

    @Override
    protected Status tick(Context ctx) {
        Status s = FetchFromStorageActivity.tripTick(ctx, storage, chest, move, () -> transact(ctx));
        if (s != Status.RUNNING) move = null;
        return s;
    }

    /** At the Storage: puts each product in, bound to the village as its own goods, notes what was made today (loot was
     *  made by nobody), and fills the Stock tab's orders for it. */
    public boolean transact(Context ctx) {
        if (storage == null) storage = selectStorage(ctx);
        if (storage == null) return false;
        NpcEntity npc = ctx.npc();
        InventoryManager inv = npc.getInventory();
        int[] kept = keptPerSlot(ctx);
        boolean any = false;
        ItemStack[] slots = inv.getSlots();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s == null || s.isEmpty() || s.getCount() <= kept[i]) continue;
            int offered = s.getCount() - kept[i];
            Item item = s.getItem();
            ItemStack put = VillageItemOwnership.produce(s.copyWithCount(offered), ctx.mgr());
            storage.depositItems(ctx.level(), put);
            int stored = offered - put.getCount();
            if (stored <= 0) continue;
            inv.reduceSlot(i, stored);
            if (!soldier(npc)) MadeToday.record(npc, item, stored, ctx.level());
            StockReserves.get(ctx.level().getServer()).onDelivered(ctx.mgr(), ctx.level(), item, stored);
            any = true;
        }
        return any;
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        super.stop(ctx);
    }
}
