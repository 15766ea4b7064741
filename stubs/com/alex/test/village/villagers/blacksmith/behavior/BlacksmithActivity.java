// Stand-in for the host villages mod: BlacksmithActivity (the smith's work and its Planner; hook points, no AI rebuilt).
package com.alex.test.village.villagers.blacksmith.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.villagers.blacksmith.ForgeOrderBook;
import com.alex.test.village.villagers.core.Profession;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BlacksmithActivity extends WorkActivity {
    /** What an order for an item takes: how many, the cost in ingots, the smith level, whether it needs a template. */
    /** An order: how many it makes, the items one costs, the skill it needs, whether a template is used. */
    public record OrderInfo(int count, Map<Item, Integer> cost, int minLevel, boolean template) {}

    private float smeltCredit;
    private BlockPos station;

    public BlacksmithActivity() { super(Profession.BLACKSMITH); }

    @Override
    public String name() { return "smithing"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        Activity.Status s = chooseNext(ctx);
        return s == null ? Activity.Status.DONE : s;
    }

    protected void doStop(Activity.Context ctx) { station = null; }

    /** Whether the smith has a forge to work at. */
    static boolean hasWork(Activity.Context ctx) { return findForge(ctx) != null; }

    /** Known orders: iron tools and armour need nothing special. */
    public static OrderInfo orderInfo(Item target) {
        if (target == Items.IRON_PICKAXE) return new OrderInfo(1, Map.of(Items.IRON_INGOT, 3, Items.STICK, 2), 0, false);
        if (target == Items.IRON_SWORD) return new OrderInfo(1, Map.of(Items.IRON_INGOT, 2, Items.STICK, 1), 0, false);
        return null;
    }

    private static ForgeBuilding findForge(Activity.Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) if (b instanceof ForgeBuilding f && f.isValid()) return f;
        return null;
    }

    private static int carriedRecyclableSlot(Activity.Context ctx) {
        ItemStack[] slots = ctx.npc().getInventory().getSlots();
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && !slots[i].isEmpty() && slots[i].isDamageableItem() && slots[i].getDamageValue() > 0) return i;
        return -1;
    }

    /** The jobs the planner lists for this forge. */
    static List<?> plan(Activity.Context ctx, float credit, ForgeBuilding forge) {
        return new Planner(ctx, credit >= 1F ? 1 : 0, new ForgeOrderBook.Stock()).run();
    }

    /** Next step: smelt first while there is smelting credit, else go to the anvil or table for the planned work. */
    Activity.Status chooseNext(Activity.Context ctx) {
        ForgeBuilding forge = findForge(ctx);
        if (forge == null) return null;
        if (smeltCredit > 0) {
            Activity.Status s = smeltGold(ctx, forge);
            if (s == null) s = smeltSpare(ctx, forge);
            if (s != null) return s;
        }
        List<?> jobs = plan(ctx, smeltCredit, forge);
        if (jobs.isEmpty()) return gatherIron(ctx, forge);
        station = carriedRecyclableSlot(ctx) >= 0 ? forge.getAnvilPos() : forge.getSmithingTablePos();
        if (station == null) station = forge.getBestFurnacePos();
        return station == null ? null : Activity.Status.RUNNING;
    }

    Activity.Status gatherIron(Activity.Context ctx, ForgeBuilding forge) {
        station = forge.getBestFurnacePos();
        if (station == null) station = forge.getAnvilPos();
        return station == null ? null : Activity.Status.RUNNING;
    }

    private Activity.Status smeltGold(Activity.Context ctx, ForgeBuilding forge) {
        BlockPos furnace = forge.getBestFurnacePos();
        if (furnace == null || forge.getAnvilPos() == null) return null;
        smeltCredit = Math.max(0F, smeltCredit - 1F);
        station = furnace;
        return Activity.Status.RUNNING;
    }

    private Activity.Status smeltSpare(Activity.Context ctx, ForgeBuilding forge) {
        BlockPos furnace = forge.getBestFurnacePos();
        if (furnace == null || forge.getAnvilPos() == null) return null;
        station = furnace;
        return Activity.Status.RUNNING;
    }

    /** Lists the forge jobs in the host's fixed order (each step adds what it finds). */
    static final class Planner {
        private final Activity.Context ctx;
        private final int focus;
        private final List jobs = new ArrayList<>();
        private final ForgeOrderBook.Stock stock;

        Planner(Activity.Context ctx, int focus, ForgeOrderBook.Stock stock) {
            this.ctx = ctx;
            this.focus = focus;
            this.stock = stock;
        }

        List<?> run() {
            playerRows();
            urgentTools(ForgeOrderBook.ToolKind.PICKAXE, ForgeOrderBook.ToolKind.AXE,
                    ForgeOrderBook.ToolKind.HOE, ForgeOrderBook.ToolKind.SWORD);
            recycling();
            shears();
            farmBuckets();
            defenderBasics();
            templateCopy();
            upgrades(ForgeOrderBook.ToolKind.PICKAXE, ForgeOrderBook.ToolKind.SWORD);
            armorUpgrades();
            upgrades(ForgeOrderBook.ToolKind.AXE, ForgeOrderBook.ToolKind.HOE);
            milkBuckets();
            spares();
            return jobs;
        }

        private void playerRows() {}

        private void urgentTools(ForgeOrderBook.ToolKind... kinds) {}

        @SuppressWarnings("unchecked")
        private void recycling() {
            for (ForgeOrderBook.Recyclable r : stock.recyclables()) jobs.add(r);
        }

        private void shears() {}

        private void farmBuckets() {}

        private void milkBuckets() {}

        private void defenderBasics() {}

        private void templateCopy() {}

        private void upgrades(ForgeOrderBook.ToolKind... kinds) {}

        private void armorUpgrades() {}

        private void spares() {}
    }
}
