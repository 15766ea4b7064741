// Stand-in for the host villages mod: DepositActivity, bring the villager's work products to the
// Storage (plain: real deposits into the Storage's chests; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import com.alex.test.village.visitors.MadeToday;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DepositActivity extends Activity {
    private StorageBuilding storage;
    private MoveActivity move;

    @Override
    public String name() {
        return "depositing at the Storage";
    }

    /** The Storage to bring things to: the nearest valid one of the village. */
    public StorageBuilding selectStorage(Context ctx) {
        return FetchFromStorageActivity.nearestStorage(ctx);
    }

    /** Per slot, how many items the villager keeps: everything except its profession's products. */
    public static int[] keptPerSlot(Context ctx) {
        NpcEntity npc = ctx.npc();
        ItemStack[] slots = npc.getInventory().getSlots();
        int[] kept = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s == null || s.isEmpty()) continue;
            kept[i] = ProfessionSupplyRules.isProfessionProduct(npc, s) ? 0 : s.getCount();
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

    @Override
    protected void start(Context ctx) {
        storage = selectStorage(ctx);
        move = FetchFromStorageActivity.walkTo(storage);
    }

    @Override
    protected Status tick(Context ctx) {
        Status s = FetchFromStorageActivity.tripTick(ctx, storage, move, () -> transact(ctx));
        if (s != Status.RUNNING) move = null;
        return s;
    }

    /** At the Storage: puts each product in, bound to the village as its own goods, and notes what was made today. */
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
            MadeToday.record(npc, item, stored, ctx.level());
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
