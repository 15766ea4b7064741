// Stand-in for the host villages mod: FoodCatalog, food tiers and tastes (plain table, settable).
package com.alex.test.village.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class FoodCatalog {
    public enum Tier { SPOILED, RAW, RAW_MEAT, SIMPLE, COOKED, HOME_MADE }

    private static final Map<Item, Tier> TIERS = new HashMap<>();
    private static final Map<Item, Float> TASTES = new HashMap<>();

    static {
        // The host's tiers of the vanilla foods that need cooking or have gone off; the rest is SIMPLE.
        for (Item raw : new Item[] {Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.COD, Items.SALMON})
            TIERS.put(raw, Tier.RAW_MEAT);
        for (Item raw : new Item[] {Items.POTATO, Items.CARROT, Items.BEETROOT}) TIERS.put(raw, Tier.RAW);
        for (Item off : new Item[] {Items.ROTTEN_FLESH, Items.SPIDER_EYE}) TIERS.put(off, Tier.SPOILED);
        for (Item cooked : new Item[] {Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN, Items.COOKED_MUTTON,
                Items.COOKED_COD, Items.COOKED_SALMON, Items.BAKED_POTATO})
            TIERS.put(cooked, Tier.COOKED);
    }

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
