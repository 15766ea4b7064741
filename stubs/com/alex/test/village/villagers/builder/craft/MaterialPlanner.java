// Stand-in for the host villages mod: MaterialPlanner (plans the crafting/smelting steps for a material from a recipe book).
package com.alex.test.village.villagers.builder.craft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MaterialPlanner {
    /** How a step is made. */
    public enum Kind { CRAFT, SMELT }

    /** One recipe: makes {@code yield} of {@code result} from the inputs (item ids). */
    public record Recipe(String result, int yield, Map<String, Integer> inputs, Kind kind) {}

    /** The recipes a planner may use, by result item id. */
    public static class Book {
        private final Map<String, Recipe> recipes = new LinkedHashMap<>();

        public Book add(Recipe r) { recipes.put(r.result(), r); return this; }

        public Recipe recipeFor(String item) { return recipes.get(item); }
    }

    /** One run of a recipe, repeated {@code runs} times. */
    public record Step(Recipe recipe, int runs) {}

    /** Steps in order (inputs before what they make). */
    public record Plan(String item, int count, List<Step> steps) {}

    /** Plans {@code count} of the item, recursing through the book; raw inputs need no step. */
    public static Plan plan(Book book, String item, int count) {
        List<Step> steps = new ArrayList<>();
        add(book, item, count, steps, 0);
        return new Plan(item, count, steps);
    }

    private static void add(Book book, String item, int count, List<Step> steps, int depth) {
        Recipe r = book.recipeFor(item);
        if (r == null || count <= 0 || depth > 8) return;
        int runs = (count + r.yield() - 1) / r.yield();
        for (Map.Entry<String, Integer> in : r.inputs().entrySet()) add(book, in.getKey(), in.getValue() * runs, steps, depth + 1);
        steps.add(new Step(r, runs));
    }
}
