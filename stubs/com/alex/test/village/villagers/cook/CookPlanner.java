// Stand-in for the host villages mod: CookPlanner (what a cook makes next, from the pantry and settings).
package com.alex.test.village.villagers.cook;

import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.KitchenStations;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.cook.settings.CookSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class CookPlanner {
    private CookPlanner() {}

    /** What the cook can reach: item counts, what the village ate lately, and how far its stock targets are scaled. */
    public static class Pantry {
        private final Map<Item, Integer> counts = new HashMap<>();
        private final Map<Item, Integer> eatenLately = new HashMap<>();
        private double stockScale = 1.0;

        public Pantry() {}

        public void add(Item item, int n) { counts.merge(item, n, Integer::sum); }

        public int count(Item item) { return counts.getOrDefault(item, 0); }

        /** The village ate n meals of the item in the last two days. */
        public void eaten(Item item, int n) { eatenLately.put(item, n); }

        /** How many of this dish the pantry should hold: the stock target, but no more than the village ate of it in
         *  the last two days. */
        public int target(CookSettings settings, Item item) {
            return (int) Math.round(Math.min(settings.stockTarget(item), eatenLately.getOrDefault(item, 0)) * stockScale);
        }
    }

    /** A dish to make, how many batches, and the order it fills (null: for the shelf). */
    public record Plan(CookActivity.Recipe recipe, int batches, UUID order) {}

    public static boolean isUnlocked(CookActivity.Recipe recipe, int skillLevel) { return skillLevel >= recipe.minLevel(); }

    public static int deficit(Pantry pantry, CookSettings settings, CookActivity.Recipe recipe) {
        return pantry.target(settings, recipe.result()) - pantry.count(recipe.result());
    }

    public static boolean mayBurn(Item fuel, CookSettings settings, CookActivity.Recipe recipe) {
        if (fuel == Items.COAL) return settings.useCoal();
        return fuel != recipe.result();
    }

    public static double smeltsPerFuel(Item fuel) {
        if (fuel == Items.COAL || fuel == Items.CHARCOAL) return 8.0;
        if (fuel.builtInRegistryHolder().is(ItemTags.LOGS) || fuel.builtInRegistryHolder().is(ItemTags.PLANKS)) return 1.5;
        return 0.0;
    }

    public static boolean coalScarce(Pantry pantry, CookSettings settings) {
        return pantry.count(Items.COAL) + pantry.count(Items.CHARCOAL) < 8;
    }

    /** The fuels, best first: coal, charcoal, then planks and logs. */
    private static List<Item> fuels() {
        List<Item> out = new ArrayList<>(List.of(Items.COAL, Items.CHARCOAL));
        for (TagKey<Item> tag : List.of(ItemTags.PLANKS, ItemTags.LOGS))
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(h.value());
        return out;
    }

    /** The first fuel that may be burnt and that there is some of: coal, charcoal, planks, logs; else null. */
    public static Item bestFuel(Pantry pantry, CookSettings settings, CookActivity.Recipe recipe) {
        for (Item f : fuels())
            if (pantry.count(f) > 0 && mayBurn(f, settings, recipe)) return f;
        return null;
    }

    /** Smelts the pantry's fuel gives for this recipe, minus what the batches need. */
    public static double fuelSmelts(Pantry pantry, CookSettings settings, CookActivity.Recipe recipe, int batches) {
        double n = 0;
        for (Item f : fuels())
            if (mayBurn(f, settings, recipe)) n += pantry.count(f) * smeltsPerFuel(f);
        return n - (batches - 1);
    }

    public static KitchenBuilding.HeatSource pickHeat(VillageKitchens kitchens, CookActivity.Recipe recipe, boolean smokerOnly) {
        for (KitchenBuilding.HeatSource h : KitchenBuilding.HeatSource.values()) {
            if (smokerOnly && h != KitchenBuilding.HeatSource.SMOKER) continue;
            if (kitchens.hasHeat(h)) return h;
        }
        return null;
    }

    public static boolean isCandidate(VillageKitchens kitchens, Pantry pantry, CookSettings settings,
                                      CookActivity.Recipe recipe, int skillLevel) {
        return candidate(kitchens, pantry, settings, recipe, skillLevel);
    }

    private static boolean candidate(KitchenStations stations, Pantry pantry, CookSettings settings,
                                     CookActivity.Recipe recipe, int skillLevel) {
        if (!isUnlocked(recipe, skillLevel) || !settings.allowsRecipe(recipe.result())) return false;
        if (deficit(pantry, settings, recipe) <= 0) return false;
        for (Map.Entry<Item, Integer> in : recipe.inputsPerBatch().entrySet())
            if (pantry.count(in.getKey()) < in.getValue()) return false;
        if (recipe.needsFurnace()) {
            boolean heat = false;
            for (KitchenBuilding.HeatSource h : KitchenBuilding.HeatSource.values()) heat |= stations.hasHeat(h);
            return heat && fuelSmelts(pantry, settings, recipe, 1) > 0;
        }
        return !stations.craftingTables().isEmpty();
    }

    /** The first dish that is short on the shelf and can be made. */
    public static Plan choose(KitchenStations stations, Pantry pantry, CookSettings settings, int skillLevel) {
        return pick(stations, pantry, settings, skillLevel, Set.of());
    }

    /** Same, skipping the dishes in {@code skip}. */
    public static Plan choose(VillageKitchens kitchens, Pantry pantry, CookSettings settings, int skillLevel, Set<Item> skip) {
        return pick(kitchens, pantry, settings, skillLevel, skip);
    }

    private static Plan pick(KitchenStations stations, Pantry pantry, CookSettings settings, int skillLevel, Set<Item> skip) {
        for (CookActivity.Recipe r : CookActivity.recipes()) {
            if (skip.contains(r.result()) || !candidate(stations, pantry, settings, r, skillLevel)) continue;
            int batches = Math.max(1, deficit(pantry, settings, r) / Math.max(1, r.yield()));
            return new Plan(r, batches, null);
        }
        return null;
    }

    /** Burning logs to charcoal when coal runs short and there is a furnace and fuel for it. */
    public static Plan charcoal(KitchenStations stations, Pantry pantry, CookSettings settings) {
        if (!coalScarce(pantry, settings) || !stations.hasHeat(KitchenBuilding.HeatSource.FURNACE)
                || fuelSmelts(pantry, settings, CookActivity.CHARCOAL, 1) <= 0) return null;
        return new Plan(CookActivity.CHARCOAL, 8, null);
    }
}
