/*
 * Returns the blacksmith's menu priorities and decides which of them applies to a candidate job.
 * numbers() reads one value per category from the menu, with a default for each. numberOf() then
 * inspects a job through methods looked up by reflection: orders come first, then recycling, then
 * the recipe's armour slot or tool kind. Any reflective failure sets a shared flag that turns the
 * feature off.
 */
package net.zentetra.additions;

import java.lang.reflect.Method;

/**
 * The blacksmith's menu priorities for each kind of smithing job, and the
 * priority a given job should be read at.
 *
 * <p>Jobs and recipes are read reflectively, since their classes are not
 * visible here.
 */
public final class SmithPriorities {

    private SmithPriorities() {}

    /** Indices into {@link #numbers}. */
    public static final int TOOLS = 0, ARMOUR = 1, GEAR = 2, SMELT = 3, GOLD = 4, RECYCLE = 5;

    private static final String[] IDS = {
        "tools", "armour", "gear",
        "smelt", "gold", "recycle"};
    /**
     * Default priority per category, in the same order as IDS.
     */
    private static final int[] DEFAULTS = {2, 3, 3, 3, 3, 4};

    /** The blacksmith's saved priorities, in {@link #IDS} order. */
    public static int[] numbers(com.alex.test.entity.NpcEntity npc,
                                com.alex.test.village.VillageManager mgr) {
        // One value per id, so the result can be indexed with TOOLS through RECYCLE.
        int[] out = new int[IDS.length];
        for (int i = 0; i < IDS.length; i++)
            out[i] = MenuExpanderBridge.priority(npc, mgr, "blacksmith", IDS[i], DEFAULTS[i]);
        return out;
    }

    /** Reflective handles, looked up on first use; any failure turns the
     *  priorities off for good. */
    private static Method recycle, recipe, order, kind, armorSlot;
    /**
     * Once set, this flag stays set, and every later call returns -1 straight away.
     */
    private static volatile boolean broken;

    /**
     * The priority a candidate smithing job should be read at, or {@code -1} to
     * leave it at its own number. An order always reads as 1; recycling, armour,
     * tools and other gear read their own priority.
     */
    public static int numberOf(Object job, int[] n) {
        if (broken || job == null) return -1;
        try {
            // The handles are taken from the first job's class and reused for every later job. A
            // job of another class fails the invoke, which turns the feature off.
            if (recycle == null) {
                Class<?> c = job.getClass();
                recycle = c.getDeclaredMethod("recycle");
                recycle.setAccessible(true);
                recipe = c.getDeclaredMethod("recipe");
                recipe.setAccessible(true);
                order = c.getDeclaredMethod("order");
                order.setAccessible(true);
            }
            // An order always reads as 1, whatever the menu says.
            if (order.invoke(job) != null) return 1;
            if (recycle.invoke(job) != null) return n[RECYCLE];
            Object r = recipe.invoke(job);
            // A job with no order, no recycle and no recipe keeps its own number.
            if (r == null) return -1;
            // Armour first, then tools; anything else counts as gear.
            if (kind == null) {
                kind = r.getClass().getDeclaredMethod("kind");
                kind.setAccessible(true);
                armorSlot = r.getClass().getDeclaredMethod("armorSlot");
                armorSlot.setAccessible(true);
            }
            // An armour slot of 0 or more marks armour. The Integer cast throws on a null result,
            // which lands in the catch below.
            if (((Integer) armorSlot.invoke(r)) >= 0) return n[ARMOUR];
            if (kind.invoke(r) != null) return n[TOOLS];
            // Netherite upgrades count as tools.
            if (r.toString().contains("netherite_upgrade")) return n[TOOLS];
            // A recipe with no armour slot, no tool kind and no netherite-upgrade text reads the
            // gear priority.
            return n[GEAR];
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Because of the broken flag, this log line appears at most once per failure path.
            broken = true;
            Log.info("Blacksmith smelting priorities are off: " + e);
            return -1;
        }
    }
}
