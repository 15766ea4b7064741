// Stand-in for the host villages mod: MakeBuildMaterialsActivity (a builder makes a material by its plan, from what it
// takes out of Storage; plain item changes, no AI rebuilt).
package com.alex.test.village.villagers.builder.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.builder.craft.MaterialPlanner;
import com.alex.test.village.villagers.builder.craft.RecipeBook;
import com.alex.test.village.villagers.builder.project.BuildOrders;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MakeBuildMaterialsActivity extends Activity {
    private final String item;
    private final int wanted;
    private MaterialPlanner.Plan plan;
    private int step;
    private int ticksLeft;
    private int made;

    public MakeBuildMaterialsActivity(String item, int wanted) { this.item = item; this.wanted = wanted; }

    @Override
    public String name() { return "making " + item; }

    /** Plans the material, and takes what the plan starts from out of the village's Storage. */
    @Override
    protected void start(Activity.Context ctx) {
        plan = givenPlan(ctx, item, wanted);
        Set<String> producedByPlan = new HashSet<>();
        for (MaterialPlanner.Step s : plan.steps()) producedByPlan.add(s.recipe().result());
        for (MaterialPlanner.Step s : plan.steps())
            for (Map.Entry<String, Integer> in : s.recipe().inputs().entrySet())
                if (!producedByPlan.contains(in.getKey())) takeFromStorage(ctx, RecipeBook.item(in.getKey()), in.getValue() * s.runs());
    }

    private static void takeFromStorage(Activity.Context ctx, Item it, int n) {
        if (it == null) return;
        ItemStack sample = new ItemStack(it);
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof StorageBuilding st && st.isValid())
                for (BlockPos chest : st.findChestsWithItem(ctx.level(), sample)) {
                    int have = ctx.npc().getInventory().count(it);
                    if (have >= n) return;
                    ItemStack got = st.withdrawItemFromChest(ctx.level(), chest, sample, n - have);
                    if (!ctx.npc().getInventory().addItem(got)) st.depositItems(ctx.level(), got);
                }
    }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        if (plan == null || step >= plan.steps().size()) return done(ctx);
        if (ticksLeft == 0) { startWork(ctx); return Activity.Status.RUNNING; }
        if (--ticksLeft > 0) return Activity.Status.RUNNING;
        MaterialPlanner.Step s = plan.steps().get(step++);
        if (!runStep(ctx.npc().getInventory(), s)) return done(ctx);
        if (s.recipe().result().equals(item)) made += s.runs() * s.recipe().yield();
        return Activity.Status.RUNNING;
    }

    /** Uses up the step's inputs from the inventory and adds what it makes; false when an input is short. */
    private static boolean runStep(InventoryManager inv, MaterialPlanner.Step s) {
        for (Map.Entry<String, Integer> in : s.recipe().inputs().entrySet()) {
            Item it = RecipeBook.item(in.getKey());
            if (it == null || inv.count(it) < in.getValue() * s.runs()) return false;
        }
        for (Map.Entry<String, Integer> in : s.recipe().inputs().entrySet()) inv.take(RecipeBook.item(in.getKey()), in.getValue() * s.runs());
        Item out = RecipeBook.item(s.recipe().result());
        if (out != null) inv.addItem(new ItemStack(out, s.runs() * s.recipe().yield()));
        return true;
    }

    /** Begins the current step: it takes a set time per run. */
    void startWork(Activity.Context ctx) {
        MaterialPlanner.Step s = plan.steps().get(step);
        ticksLeft = Math.max(1, ticksPerRun(s.recipe().kind()) * s.runs());
    }

    /** Ticks one run of a recipe takes. */
    static int ticksPerRun(MaterialPlanner.Kind kind) { return kind == MaterialPlanner.Kind.SMELT ? 200 : 40; }

    /** The work is over: DONE when anything was made, else FAILED. */
    Activity.Status done(Activity.Context ctx) {
        plan = null;
        return made > 0 ? Activity.Status.DONE : Activity.Status.FAILED;
    }

    /** A plan for what the village still lacks of the item, between min and max. */
    static MaterialPlanner.Plan villagePlan(Activity.Context ctx, String item, int min, int max) {
        MaterialPlanner.Book book = RecipeBook.withoutSmelting(ctx.level().getServer());
        Item it = RecipeBook.item(item);
        int have = it == null ? 0 : BuildOrders.stored(ctx.mgr(), ctx.level(), it);
        int need = Math.min(max, Math.max(0, min - have));
        return need == 0 ? null : MaterialPlanner.plan(book, item, need);
    }

    /** A plan for exactly this count of the item. */
    static MaterialPlanner.Plan givenPlan(Activity.Context ctx, String item, int count) {
        return MaterialPlanner.plan(RecipeBook.withoutSmelting(ctx.level().getServer()), item, count);
    }
}
