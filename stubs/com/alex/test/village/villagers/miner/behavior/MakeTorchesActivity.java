// Stand-in for the host villages mod: MakeTorchesActivity (charcoal from logs, then torches at a table; plain item changes).
package com.alex.test.village.villagers.miner.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.CraftingStation;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class MakeTorchesActivity extends Activity {
    /** True: the miner keeps the torches for its own tunnels; false: they are made for Storage. */
    private final boolean forOwnUse;
    private StorageBuilding storage;
    private CraftingStation furnace;
    private int smelted;

    public MakeTorchesActivity(boolean forOwnUse) { this.forOwnUse = forOwnUse; }

    @Override
    public String name() { return forOwnUse ? "making torches" : "making torches for Storage"; }

    /** Something to burn with is carried: coal, charcoal, or a log to make charcoal of. */
    public static boolean canRun(Activity.Context ctx, boolean forOwnUse) {
        InventoryManager inv = ctx.npc().getInventory();
        return count(inv, Items.COAL) + count(inv, Items.CHARCOAL) > 0 || logSlot(inv) >= 0;
    }

    @Override
    protected void start(Activity.Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) {
            if (storage == null && b instanceof StorageBuilding st && st.isValid()) storage = st;
            for (BlockPos p : b.getFunctionalBlocks())
                if (furnace == null && ctx.level().getBlockState(p).is(Blocks.FURNACE)) furnace = new CraftingStation(p);
        }
    }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        // Charcoal from up to eight carried logs (at least one when there is nothing to burn).
        while (smelted < 8 && smeltCharcoal(ctx)) { }
        return craftAtTable(ctx) ? Activity.Status.DONE : Activity.Status.FAILED;
    }

    /** Burns one carried log into charcoal at the furnace. */
    boolean smeltCharcoal(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        int log = logSlot(inv);
        if (furnace == null || log < 0) return false;
        inv.reduceSlot(log, 1);
        inv.addItem(new ItemStack(Items.CHARCOAL));
        smelted++;
        return true;
    }

    /** Pays the planks burnt as fuel, makes sticks as needed, then four torches per coal and stick. */
    boolean craftAtTable(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        double fuelPlanks = smelted / 1.5;
        take(inv, Items.OAK_PLANKS, (int) Math.ceil(fuelPlanks));
        smelted = 0;
        int coal = count(inv, Items.COAL) + count(inv, Items.CHARCOAL);
        int sticks = count(inv, Items.STICK);
        while (sticks < coal && count(inv, Items.OAK_PLANKS) >= 2) {
            take(inv, Items.OAK_PLANKS, 2);
            inv.addItem(new ItemStack(Items.STICK, 4));
            sticks += 4;
        }
        int n = Math.min(coal, sticks);
        if (n == 0) return false;
        int fromCharcoal = Math.min(n, count(inv, Items.CHARCOAL));
        take(inv, Items.CHARCOAL, fromCharcoal);
        take(inv, Items.COAL, n - fromCharcoal);
        take(inv, Items.STICK, n);
        inv.addItem(new ItemStack(Items.TORCH, n * 4));
        return true;
    }

    private static int logSlot(InventoryManager inv) {
        for (int i = 0; i < inv.size(); i++) if (!inv.getSlot(i).isEmpty() && inv.getSlot(i).is(ItemTags.LOGS)) return i;
        return -1;
    }

    private static int count(InventoryManager inv, Item item) {
        int n = 0;
        for (ItemStack s : inv.getSlots()) if (!s.isEmpty() && s.is(item)) n += s.getCount();
        return n;
    }

    private static void take(InventoryManager inv, Item item, int n) {
        for (int i = 0; i < inv.size() && n > 0; i++) {
            if (inv.getSlot(i).isEmpty() || !inv.getSlot(i).is(item)) continue;
            int k = Math.min(n, inv.getSlot(i).getCount());
            inv.reduceSlot(i, k);
            n -= k;
        }
    }
}
