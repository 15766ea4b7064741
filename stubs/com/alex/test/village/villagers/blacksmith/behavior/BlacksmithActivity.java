// Stand-in for the host villages mod: BlacksmithActivity (the smith's work and its Planner: the jobs are the Stock tab's
// forge rows and the worn gear in Storage; the smith fetches what a job takes, works it at a Forge station and takes
// the work to Storage; plain steps and item changes, no AI rebuilt).
package com.alex.test.village.villagers.blacksmith.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageContainers;
import com.alex.test.village.building.StorageInventory;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.blacksmith.ForgeOrderBook;
import com.alex.test.village.villagers.blacksmith.ForgeRecycling;
import com.alex.test.village.villagers.core.Profession;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BlacksmithActivity extends WorkActivity {
    /** An order: how many it makes, the items one costs, the skill it needs, whether a template is used. */
    public record OrderInfo(int count, Map<Item, Integer> cost, int minLevel, boolean template) {}

    /** What a job makes: the item, its tool kind (null when none), its armour slot (-1 when none), whether it is smelted. */
    public record Recipe(Item result, ForgeOrderBook.ToolKind kind, int armorSlot, boolean smelted) {}

    /** A planned job: a worn item to recycle, or a recipe to make, for a Stock row (its id) or not (null). */
    public record Job(ForgeOrderBook.Recyclable recycle, Recipe recipe, UUID order) {}

    /** Ticks a job takes at its station. */
    public static final int TICKS_PER_JOB = 100;

    private float smeltCredit;
    private BlockPos station;
    private Job job;
    private Activity sub;
    private boolean atStation;
    private boolean fetchedOld;
    private int workLeft;
    private boolean putAway;

    public BlacksmithActivity() { super(Profession.BLACKSMITH); }

    @Override
    public String name() { return "smithing"; }

    /** The step under way (a fetch, the walk, the trip to Storage) first; then the job's next step, or the next job; with
     *  nothing to do, the finished work goes to Storage once and the work is done. */
    protected Activity.Status doTick(Activity.Context ctx) {
        if (sub != null) {
            Activity.Status s = sub.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            sub.stop(ctx);
            sub = null;
            if (s == Activity.Status.FAILED) job = null;
        }
        if (job != null) return work(ctx);
        Activity.Status s = putAway ? null : chooseNext(ctx);
        if (s != null && job != null) return s;
        job = null;
        if (putAway || DepositActivity.countDepositable(ctx) <= 0) return Activity.Status.DONE;
        putAway = true;
        sub = new DepositActivity();
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (sub != null) sub.stop(ctx);
        sub = null;
        job = null;
        station = null;
        atStation = false;
        putAway = false;
    }

    /** Whether there is forging to do: a forge, and a planned job or raw iron to smelt. */
    public static boolean hasWork(Activity.Context ctx) {
        ForgeBuilding forge = findForge(ctx);
        return forge != null && (!plan(ctx, 0F, forge).isEmpty()
                || inStorage(ctx, Items.RAW_IRON) + ctx.npc().getInventory().count(Items.RAW_IRON) > 0);
    }

    /** Known orders: ingots are smelted from raw ore; iron tools take sticks and ingots. */
    public static OrderInfo orderInfo(Item target) {
        if (target == Items.IRON_INGOT) return new OrderInfo(1, Map.of(Items.RAW_IRON, 1), 0, false);
        if (target == Items.GOLD_INGOT) return new OrderInfo(1, Map.of(Items.RAW_GOLD, 1), 0, false);
        if (target == Items.IRON_PICKAXE || target == Items.IRON_AXE) return new OrderInfo(1, tool(2, 3), 0, false);
        if (target == Items.IRON_HOE) return new OrderInfo(1, tool(2, 2), 0, false);
        if (target == Items.IRON_SWORD) return new OrderInfo(1, tool(1, 2), 0, false);
        return null;
    }

    /** An iron tool's cost, in the order it is gathered: sticks, then ingots. */
    private static Map<Item, Integer> tool(int sticks, int ingots) {
        Map<Item, Integer> cost = new LinkedHashMap<>();
        cost.put(Items.STICK, sticks);
        cost.put(Items.IRON_INGOT, ingots);
        return cost;
    }

    /** The recipe of an item the forge makes. */
    static Recipe recipe(Item item) {
        ItemStack s = new ItemStack(item);
        ForgeOrderBook.ToolKind kind = item == Items.IRON_PICKAXE ? ForgeOrderBook.ToolKind.PICKAXE : s.is(ItemTags.AXES)
                ? ForgeOrderBook.ToolKind.AXE : s.is(ItemTags.HOES) ? ForgeOrderBook.ToolKind.HOE
                : s.is(ItemTags.SWORDS) ? ForgeOrderBook.ToolKind.SWORD : null;
        return new Recipe(item, kind, -1, item == Items.IRON_INGOT || item == Items.GOLD_INGOT);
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
        return new Planner(ctx, credit >= 1F ? 1 : 0, stock(ctx)).run();
    }

    /** What the forge knows of the village's Storage: the gear in its chests worn past half, to recycle. */
    private static ForgeOrderBook.Stock stock(Activity.Context ctx) {
        ForgeOrderBook.Stock stock = new ForgeOrderBook.Stock();
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof StorageBuilding st) || !st.isValid()) continue;
            for (BlockPos chest : st.chests(ctx.level())) {
                StorageInventory inv = StorageContainers.inventory(ctx.level(), chest);
                for (int i = 0; i < inv.size(); i++) {
                    ItemStack s = inv.peek(i);
                    if (s.isDamageableItem() && s.getDamageValue() * 2 >= s.getMaxDamage())
                        stock.recyclables().add(new ForgeOrderBook.Recyclable(st.getDoorPos(), s.copy()));
                }
            }
        }
        return stock;
    }

    /** Next step: smelt first while there is smelting credit, else the first planned job at its station. */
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
        job = (Job) jobs.get(0);
        if (job.recycle() != null || carriedRecyclableSlot(ctx) >= 0) station = forge.getAnvilPos();
        else if (job.recipe().smelted()) station = forge.getBestFurnacePos();
        else station = orderInfo(job.recipe().result()).template() ? forge.getSmithingTablePos() : forge.getAnvilPos();
        return station == null ? null : begin(ctx);
    }

    /** Nothing planned: the village's raw iron is smelted. */
    Activity.Status gatherIron(Activity.Context ctx, ForgeBuilding forge) {
        return smeltSpare(ctx, forge);
    }

    /** Raw gold in Storage is smelted at the furnace. */
    private Activity.Status smeltGold(Activity.Context ctx, ForgeBuilding forge) {
        BlockPos furnace = forge.getBestFurnacePos();
        return furnace == null || forge.getAnvilPos() == null ? null : smelt(ctx, furnace, Items.GOLD_INGOT, Items.RAW_GOLD);
    }

    /** Spare raw iron in Storage is smelted at the furnace. */
    private Activity.Status smeltSpare(Activity.Context ctx, ForgeBuilding forge) {
        BlockPos furnace = forge.getBestFurnacePos();
        return furnace == null || forge.getAnvilPos() == null ? null : smelt(ctx, furnace, Items.IRON_INGOT, Items.RAW_IRON);
    }

    private Activity.Status smelt(Activity.Context ctx, BlockPos furnace, Item ingot, Item ore) {
        if (inStorage(ctx, ore) + ctx.npc().getInventory().count(ore) == 0) return null;
        smeltCredit = Math.max(0F, smeltCredit - 1F);
        station = furnace;
        job = new Job(null, recipe(ingot), null);
        return begin(ctx);
    }

    /** A job is taken up: the diary says what, and at which station. */
    private Activity.Status begin(Activity.Context ctx) {
        atStation = false;
        fetchedOld = false;
        String what = job.recycle() != null ? "recycling " + job.recycle().stack().getHoverName().getString()
                : "making " + new ItemStack(job.recipe().result()).getHoverName().getString() + (job.order() != null ? " for the Stock tab" : "");
        ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " SMITH " + what + " at " + station.toShortString());
        return Activity.Status.RUNNING;
    }

    /** The job's next step: fetch what it takes from Storage, walk to the station, work, and the item is made or mended. */
    private Activity.Status work(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        OrderInfo info = job.recycle() != null ? null : orderInfo(job.recipe().result());
        if (info == null && job.recycle() == null) { job = null; return Activity.Status.RUNNING; }
        if (job.recycle() != null && carriedRecyclableSlot(ctx) < 0) {
            if (fetchedOld) { job = null; return Activity.Status.RUNNING; }   // what came out of Storage was not worn
            fetchedOld = true;
            return fetch(ctx, "fetch_old_tool", job.recycle().stack().getItem(), 1);
        }
        if (info != null)
            for (Map.Entry<Item, Integer> c : info.cost().entrySet())
                if (inv.count(c.getKey()) < c.getValue()) return fetch(ctx, "fetch_materials", c.getKey(), c.getValue() - inv.count(c.getKey()));
        if (!atStation) {
            atStation = true;
            workLeft = TICKS_PER_JOB;
            BlockPos stand = findForge(ctx) == null ? null : findForge(ctx).getWalkTargetBeside(station, ctx.mgr().getGraph(), ctx.npc().blockPosition());
            sub = new MoveActivity(stand != null ? stand : station, 0.6F);
            return Activity.Status.RUNNING;
        }
        if (--workLeft > 0) return Activity.Status.RUNNING;
        if (info == null) {
            ItemStack worn = inv.getSlot(carriedRecyclableSlot(ctx));
            ForgeRecycling.stampReturned(worn, ctx.level().getGameTime());
            worn.setDamageValue(0);
        } else {
            info.cost().forEach(inv::take);
            inv.addItem(new ItemStack(job.recipe().result(), info.count()));
            if (job.order() != null)
                StockReserves.get(ctx.level().getServer()).onMade(ctx.mgr().getVillageId(), job.order(), ctx.npc().getUUID(), job.recipe().result(), info.count());
        }
        job = null;
        atStation = false;
        return Activity.Status.RUNNING;
    }

    /** Sets off to take n of the item from Storage; the job is dropped when no Storage holds it. */
    private Activity.Status fetch(Activity.Context ctx, String what, Item item, int n) {
        if (inStorage(ctx, item) == 0) { job = null; return Activity.Status.DONE; }
        sub = new FetchFromStorageActivity(what, item, n);
        return Activity.Status.RUNNING;
    }

    private static int inStorage(Activity.Context ctx, Item item) {
        int n = 0;
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()) n += st.countMatching(ctx.level(), s -> s.is(item));
        return n;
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

        /** The Stock tab's rows for the forge that still want items, which the smith knows and is skilled enough for. */
        @SuppressWarnings("unchecked")
        private void playerRows() {
            int level = ctx.brain().skills().level(Profession.BLACKSMITH);
            for (StockReserves.Want w : StockReserves.get(ctx.level().getServer()).wants(ctx.mgr(), ctx.level(),
                    Profession.BLACKSMITH, ctx.npc().getUUID())) {
                OrderInfo info = orderInfo(w.item());
                if (info != null && level >= info.minLevel() && w.units() > ctx.npc().getInventory().count(w.item()))
                    jobs.add(new Job(null, recipe(w.item()), w.row()));
            }
        }

        private void urgentTools(ForgeOrderBook.ToolKind... kinds) {}

        @SuppressWarnings("unchecked")
        private void recycling() {
            for (ForgeOrderBook.Recyclable r : stock.recyclables()) jobs.add(new Job(r, null, null));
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
