// Stand-in for the host villages mod: CookActivity (the cook's work; recipe table and hook points, no AI rebuilt).
package com.alex.test.village.villagers.cook.behavior;

import com.alex.test.village.brain.Activity;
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
    public static final Recipe CHARCOAL = new Recipe(Items.CHARCOAL, 1, Map.of(), true, 0);
    private static final List<Recipe> RECIPES = List.of(BREAD);

    private CookPlanner.Plan plan;
    private BlockPos station;

    public static List<Recipe> recipes() { return RECIPES; }

    public CookActivity() { super(Profession.COOK); }

    @Override
    public String name() { return "cooking"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        Activity.Status s = chooseNext(ctx);
        return s == null ? Activity.Status.DONE : s;
    }

    protected void doStop(Activity.Context ctx) {
        plan = null;
        station = null;
    }

    /** What the cook can reach: here, what it carries. */
    private static CookPlanner.Pantry pantry(Activity.Context ctx) {
        CookPlanner.Pantry p = new CookPlanner.Pantry();
        for (ItemStack s : ctx.npc().getInventory().getSlots())
            if (s != null && !s.isEmpty()) p.add(s.getItem(), s.getCount());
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

    public CookPlanner.Plan plan() { return plan; }
}
