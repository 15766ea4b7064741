// Stand-in for the host villages mod: EatActivity, eat one carried meal (plain: pick a slot, eat
// for a while, then the food is used up, hunger filled and the meal noted with the village; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.stats.VillagerStats;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

public class EatActivity extends Activity {
    /** Ticks a meal takes. */
    public static final int EAT_TICKS = 32;
    /** Hunger points one point of food nutrition fills. */
    public static final float HUNGER_PER_NUTRITION = 5.0F;

    private ItemStack activeMeal;
    private int activeSlot = -1;
    private int eaten;

    @Override
    public String name() {
        return "eating";
    }

    /** Per slot, how many items are kept back and not eaten (none by default). */
    public static int[] setAside(Context ctx) {
        return new int[ctx.npc().getInventory().getSlots().length];
    }

    /** The first slot, in inventory order, with usable food beyond what is set aside; -1 if none. */
    public static int findFoodSlot(Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        int[] aside = setAside(ctx);
        ItemStack[] slots = inv.getSlots();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s == null || s.isEmpty() || !inv.mayUse(s)) continue;
            if (s.getCount() <= (i < aside.length ? aside[i] : 0)) continue;
            if (s.get(DataComponents.FOOD) != null) return i;
        }
        return -1;
    }

    /** The food slots beyond the set-aside, best meal first by the villager's taste. */
    public List<Integer> reserveMeals(Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        int[] aside = setAside(ctx);
        ItemStack[] slots = inv.getSlots();
        Map<Integer, Float> score = new HashMap<>();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s == null || s.isEmpty() || !inv.mayUse(s)) continue;
            if (s.getCount() <= (i < aside.length ? aside[i] : 0)) continue;
            FoodProperties p = s.get(DataComponents.FOOD);
            if (p == null) continue;
            score.put(i, FoodCatalog.preference(s, p, ctx.brain().diet()));
        }
        List<Integer> order = new ArrayList<>(score.keySet());
        order.sort(Comparator.comparing((Integer i) -> score.get(i)).reversed());
        return order;
    }

    @Override
    protected void start(Context ctx) {
        int first = findFoodSlot(ctx);
        List<Integer> best = first < 0 ? List.of() : reserveMeals(ctx);
        activeSlot = first < 0 ? -1 : best.isEmpty() ? first : best.get(0);
        activeMeal = activeSlot < 0 ? null : ctx.npc().getInventory().getSlot(activeSlot).copyWithCount(1);
        eaten = 0;
    }

    @Override
    protected Status tick(Context ctx) {
        if (activeMeal == null) return Status.FAILED;
        if (++eaten < EAT_TICKS) return Status.RUNNING;
        finishActiveMeal(ctx);
        return Status.DONE;
    }

    /** The meal is eaten: the item leaves the inventory and its nutrition fills hunger. */
    public void finishActiveMeal(Context ctx) {
        if (activeMeal == null) return;
        InventoryManager inv = ctx.npc().getInventory();
        ItemStack inSlot = inv.getSlot(activeSlot);
        if (inSlot != null && ItemStack.isSameItemSameComponents(inSlot, activeMeal)) {
            inv.reduceSlot(activeSlot, 1);
            FoodProperties p = activeMeal.get(DataComponents.FOOD);
            VillagerStats needs = ctx.brain().needs();
            if (p != null) needs.hunger = Math.min(100.0F, needs.hunger + p.nutrition() * HUNGER_PER_NUTRITION);
            ctx.mgr().mealEaten(activeMeal.getItem(), ctx.level().getGameTime());
        }
        activeMeal = null;
        activeSlot = -1;
    }

    @Override
    public void stop(Context ctx) {
        activeMeal = null;
        activeSlot = -1;
        super.stop(ctx);
    }
}
