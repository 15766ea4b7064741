// Stand-in for the host villages mod: FoodCatalog, food tiers and tastes (plain table, settable).
package com.alex.test.village.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FoodCatalog {
    public enum Tier { SPOILED, RAW, RAW_MEAT, SIMPLE, COOKED, HOME_MADE }

    private static final Map<Item, Tier> TIERS = new HashMap<>();
    private static final Map<Item, Float> TASTES = new HashMap<>();

    public static void register(Item item, Tier tier, float taste) {
        TIERS.put(item, tier);
        TASTES.put(item, taste);
    }

    /** The tier registered for the stack's item; unregistered food is SIMPLE. */
    public static Tier tier(ItemStack stack, FoodProperties food) {
        return TIERS.getOrDefault(stack.getItem(), Tier.SIMPLE);
    }

    /** The registered taste, else the nutrition of the item's food. */
    public static float baseTaste(Item item) {
        Float t = TASTES.get(item);
        if (t != null) return t;
        FoodProperties food = new ItemStack(item).get(DataComponents.FOOD);
        return food == null ? 0f : food.nutrition();
    }

    public static boolean isHomeMade(ItemStack stack) { return tier(stack, null) == Tier.HOME_MADE; }

    /** How much a villager wants this food: its taste, less for each recent meal of it. */
    public static float preference(ItemStack stack, FoodProperties food, DietMemory diet) {
        float taste = baseTaste(stack.getItem());
        return diet == null ? taste : taste - diet.timesEaten(stack.getItem());
    }
}
