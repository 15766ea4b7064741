// Stand-in for the host villages mod: MakeTorchesActivity (charcoal from logs at a furnace picked as work stations are,
// then torches at a table; plain item changes).
package com.alex.test.village.villagers.miner.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.CraftingStation;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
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
        return inv.count(Items.COAL) + inv.count(Items.CHARCOAL) > 0 || logSlot(inv) >= 0;
    }

    /** The village's Storage, and a furnace of the village's buildings picked as work stations are. */
    @Override
    protected void start(Activity.Context ctx) {
        List<BlockPos> furnaces = new ArrayList<>();
        for (Building b : ctx.mgr().getBuildings()) {
            if (storage == null && b instanceof StorageBuilding st && st.isValid()) storage = st;
            for (BlockPos p : b.getFunctionalBlocks()) if (ctx.level().getBlockState(p).is(Blocks.FURNACE)) furnaces.add(p);
        }
        BlockPos at = CraftingStation.pick(ctx, furnaces, null);
        if (at != null) furnace = new CraftingStation(at);
    }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        smeltCharcoal(ctx);
        return craftAtTable(ctx) ? Activity.Status.DONE : Activity.Status.FAILED;
    }

    /** Burns the carried logs, up to eight, into charcoal at the furnace. */
    boolean smeltCharcoal(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        for (int log = logSlot(inv); furnace != null && log >= 0 && smelted < 8; log = logSlot(inv)) {
            inv.reduceSlot(log, 1);
            inv.addItem(new ItemStack(Items.CHARCOAL));
            smelted++;
        }
        return smelted > 0;
    }

    /** Pays the planks burnt as fuel, makes sticks as needed, then four torches per coal and stick. */
    boolean craftAtTable(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        double fuelPlanks = smelted / 1.5;
        inv.take(Items.OAK_PLANKS, (int) Math.ceil(fuelPlanks));
        smelted = 0;
        int coal = inv.count(Items.COAL) + inv.count(Items.CHARCOAL);
        int sticks = inv.count(Items.STICK);
        while (sticks < coal && inv.count(Items.OAK_PLANKS) >= 2) {
            inv.take(Items.OAK_PLANKS, 2);
            inv.addItem(new ItemStack(Items.STICK, 4));
            sticks += 4;
        }
        int n = Math.min(coal, sticks);
        if (n == 0) return false;
        int fromCharcoal = Math.min(n, inv.count(Items.CHARCOAL));
        inv.take(Items.CHARCOAL, fromCharcoal);
        inv.take(Items.COAL, n - fromCharcoal);
        inv.take(Items.STICK, n);
        inv.addItem(new ItemStack(Items.TORCH, n * 4));
        return true;
    }

    private static int logSlot(InventoryManager inv) {
        for (int i = 0; i < inv.size(); i++) if (!inv.getSlot(i).isEmpty() && inv.getSlot(i).is(ItemTags.LOGS)) return i;
        return -1;
    }
}
