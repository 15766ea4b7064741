// Stand-in for the host villages mod: CookActivity (the cook's work: picks a dish, fetches what it lacks from Storage,
// cooks it at a Kitchen station, takes the dishes to Storage; plain steps and item changes, no AI rebuilt).
package com.alex.test.village.villagers.cook.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.cook.CookPlanner;
import com.alex.test.village.villagers.cook.VillageKitchens;
import com.alex.test.village.villagers.cook.settings.CookSettings;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CookActivity extends WorkActivity {
    /** A dish: what it makes, per batch from which inputs, whether it needs heat, the skill it needs. */
    public record Recipe(Item result, int yield, Map<Item, Integer> inputsPerBatch, boolean needsFurnace, int minLevel) {}

    public static final Recipe BREAD = new Recipe(Items.BREAD, 1, Map.of(Items.WHEAT, 3), false, 0);
    public static final Recipe CHARCOAL = new Recipe(Items.CHARCOAL, 1, Map.of(Items.OAK_LOG, 1), true, 0);
    private static final List<Recipe> RECIPES = List.of(BREAD);
    /** Ticks a batch takes at its station. */
    public static final int TICKS_PER_BATCH = 40;

    private CookPlanner.Plan plan;
    private BlockPos station;
    private Activity sub;
    private boolean atStation;
    private int workLeft;
    private boolean putAway;

    public static List<Recipe> recipes() { return RECIPES; }

    public CookActivity() { super(Profession.COOK); }

    @Override
    public String name() { return "cooking"; }

    /** The step under way (a fetch, the walk, the trip to Storage) first; then the plan's next step, or a new plan; with
     *  nothing to cook, what it made goes to Storage once and the work is done. */
    protected Activity.Status doTick(Activity.Context ctx) {
        if (sub != null) {
            Activity.Status s = sub.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            sub.stop(ctx);
            sub = null;
            if (s == Activity.Status.FAILED && plan != null) plan = null;
        }
        if (plan != null) return cook(ctx);
        Activity.Status s = putAway ? null : chooseNext(ctx);
        if (s != null) return s;
        if (putAway || DepositActivity.countDepositable(ctx) <= 0) return Activity.Status.DONE;
        putAway = true;
        sub = new DepositActivity();
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (sub != null) sub.stop(ctx);
        sub = null;
        plan = null;
        station = null;
        atStation = false;
        putAway = false;
    }

    /** What the cook can reach: what it carries and what the village's Storage holds, with what the village ate lately. */
    private static CookPlanner.Pantry pantry(Activity.Context ctx) {
        CookPlanner.Pantry p = new CookPlanner.Pantry();
        for (ItemStack s : ctx.npc().getInventory().getSlots())
            if (s != null && !s.isEmpty()) p.add(s.getItem(), s.getCount());
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof StorageBuilding st && st.isValid())
                st.countResourceByItem(ctx.level(), StorageBuilding.ResourceType.ANY, null).forEach(p::add);
        for (Recipe r : RECIPES) p.eaten(r.result(), ctx.mgr().mealsEatenLately(r.result(), ctx.level().getGameTime()));
        return p;
    }

    private static VillageKitchens findKitchen(Activity.Context ctx) { return VillageKitchens.of(ctx.mgr()); }

    /** A valid Storage of the village that holds this item, or null. */
    static StorageBuilding storageWithItem(Activity.Context ctx, Item item) {
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()
                    && !st.findChestsWithItem(ctx.level(), new ItemStack(item)).isEmpty()) return st;
        return null;
    }

    /** Picks the next plan (charcoal first when coal is short) and goes after it. */
    Activity.Status chooseNext(Activity.Context ctx) {
        VillageKitchens kitchen = findKitchen(ctx);
        if (kitchen == null) return null;
        CookPlanner.Pantry pantry = pantry(ctx);
        CookSettings settings = CookSettings.of(ctx.npc());
        CookPlanner.Plan next = CookPlanner.charcoal(kitchen, pantry, settings);
        if (next == null) next = CookPlanner.choose(kitchen, pantry, settings, ctx.brain().cookSkillLevel());
        if (next == null) return null;
        return pursue(ctx, kitchen, pantry, settings, next);
    }

    /** Takes the plan up: finds its station (null when there is none). */
    Activity.Status pursue(Activity.Context ctx, VillageKitchens kitchen, CookPlanner.Pantry pantry,
                           CookSettings settings, CookPlanner.Plan next) {
        KitchenBuilding.HeatSource heat = next.recipe().needsFurnace()
                ? CookPlanner.pickHeat(kitchen, next.recipe(), false) : null;
        BlockPos at = stationFor(ctx, kitchen, next.recipe(), heat, station);
        if (at == null) return null;
        plan = next;
        station = at;
        atStation = false;
        workLeft = 0;
        return Activity.Status.RUNNING;
    }

    /** The station to cook at: the current one if still listed, else the first. */
    static BlockPos stationFor(Activity.Context ctx, VillageKitchens kitchen, Recipe recipe,
                               KitchenBuilding.HeatSource heat, BlockPos current) {
        List<BlockPos> options = recipe.needsFurnace()
                ? (heat == null ? List.of() : kitchen.getHeatPositions(heat)) : kitchen.getCraftingTablePositions();
        if (options.isEmpty()) return null;
        return current != null && options.contains(current) ? current : options.get(0);
    }

    /** The plan's next step: fetch a missing input (or fuel) from Storage, walk to the station, cook, then to Storage. */
    private Activity.Status cook(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        Recipe recipe = plan.recipe();
        int batches = plan.batches();
        for (Map.Entry<Item, Integer> in : recipe.inputsPerBatch().entrySet())
            batches = Math.min(batches, (inv.count(in.getKey()) + (atStation ? 0 : inStorage(ctx, in.getKey()))) / in.getValue());
        Item fuel = recipe.needsFurnace() ? CookPlanner.bestFuel(pantry(ctx), CookSettings.of(ctx.npc()), recipe) : null;
        int fuelNeeded = fuel == null ? 0 : (int) Math.ceil(batches / CookPlanner.smeltsPerFuel(fuel));
        if (batches <= 0 || recipe.needsFurnace() && fuel == null) { plan = null; return Activity.Status.DONE; }
        for (Map.Entry<Item, Integer> in : recipe.inputsPerBatch().entrySet())
            if (inv.count(in.getKey()) < in.getValue() * batches) return fetch(ctx, in.getKey(), in.getValue() * batches - inv.count(in.getKey()));
        if (inv.count(fuel == null ? Items.AIR : fuel) < fuelNeeded) return fetch(ctx, fuel, fuelNeeded - inv.count(fuel));
        if (!atStation) {
            atStation = true;
            workLeft = batches * TICKS_PER_BATCH;
            sub = new MoveActivity(standBeside(ctx, station), 0.6F);
            return Activity.Status.RUNNING;
        }
        if (--workLeft > 0) return Activity.Status.RUNNING;
        for (Map.Entry<Item, Integer> in : recipe.inputsPerBatch().entrySet()) inv.take(in.getKey(), in.getValue() * batches);
        if (fuel != null) inv.take(fuel, fuelNeeded);
        inv.addItem(new ItemStack(recipe.result(), batches * recipe.yield()));
        plan = null;
        atStation = false;
        return Activity.Status.RUNNING;
    }

    /** Sets off to take n of the item from a Storage that holds it; gives the plan up when none does. */
    private Activity.Status fetch(Activity.Context ctx, Item item, int n) {
        if (storageWithItem(ctx, item) == null) { plan = null; return Activity.Status.DONE; }
        sub = new FetchFromStorageActivity("fetching " + item.getDescription().getString(), item, n);
        return Activity.Status.RUNNING;
    }

    private static int inStorage(Activity.Context ctx, Item item) {
        int n = 0;
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()) n += st.countMatching(ctx.level(), s -> s.is(item));
        return n;
    }

    /** Where to stand to work the station: beside it, as its Kitchen says; the station itself when no Kitchen lists it. */
    private static BlockPos standBeside(Activity.Context ctx, BlockPos at) {
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof KitchenBuilding k && k.getFunctionalBlocks().contains(at)) {
                BlockPos stand = k.getWalkTargetBeside(at, ctx.mgr().getGraph(), ctx.npc().blockPosition());
                if (stand != null) return stand;
            }
        return at;
    }

    public CookPlanner.Plan plan() { return plan; }
}
