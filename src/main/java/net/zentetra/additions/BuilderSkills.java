/*
 * Adjusts a builder's work by the worker's Builder skill level: block and craft times, batch size,
 * reach, walking pace, kept materials and bonus crafted items, granting Builder xp along the way.
 * Most hooks read the level through level() and pass it to SkillTrees or SkillAbilities for the
 * numbers. walking(), walkSpeed() and walked() belong to one walk on one thread, because the speed
 * factor waits in a thread-local between them. Extra items always pass through
 * VillageItemOwnership.produce before they reach the inventory or Storage.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.builder.craft.RecipeBook;
import com.alex.test.village.villagers.builder.project.BuildProjects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The Builder skill tree's hooks into building and crafting work. */
public final class BuilderSkills {

    /**
     * The working level in the Builder tree; the hooks below treat zero or less as unskilled.
     */
    static int level(Activity.Context ctx) { return SkillTrees.working(ctx.npc(), SkillTrees.Tree.BUILDER); }

    /** Ticks spent on each block, shortened by skill and by a remembered blueprint. */
    public static int blockTicks(Activity.Context ctx, BuildProjects.Project project, int base) {
        // A null project is passed on as a null hash rather than failing here.
        return SkillAbilities.blockTicks(ctx.npc(), project == null ? null : project.fileHash, base);
    }

    /** Batch size for a skilled builder; never lower than the base batch. */
    public static int batch(Activity.Context ctx, int base) {
        int level = level(ctx);
        if (level <= 0) return base;
        // Math.max keeps a low level's batch from shrinking below the base batch.
        return Math.max(base, SkillTrees.batch(level));
    }

    /** The squared reach a block is placed within: the larger of the base reach and the configured reach. */
    public static double reachSq(Activity.Context ctx, double base) {
        // Works in plain distance: with base 16 and a configured reach of 6, r goes from 4 to 6
        // and 36 is returned.
        double r = Math.sqrt(base);
        // If the config value cannot be read or is not an Integer, the base reach stands.
        try { r = Math.max(r, Config.BUILDER_REACH.get().intValue()); }
        catch (RuntimeException | LinkageError e) { /* keep base */ }
        return r * r;
    }

    // Footwork also speeds up walking. The walk runs outside this class, so the speed factor is carried in a
    // thread-local between the walk opening and closing.
    private static final ThreadLocal<Object[]> walking = new ThreadLocal<>();

    /** Open a transit walk: remember the worker's footwork factor, or nothing when it gives no speed-up. */
    public static void walking(Activity.Context ctx) {
        double f = 1.0;
        try {
            if (Config.on(Config.SKILLS_ON) && Config.on(Config.SKILLS_BUILDER)) f = SkillTrees.footwork(level(ctx));
        } catch (RuntimeException | LinkageError e) { /* never risk a walk */ }
        // Nothing is stored for a factor of 1 or less, and setting null also clears a leftover
        // walk; otherwise the worker is kept beside the factor so the walk can be matched to its
        // owner.
        walking.set(f > 1.0 ? new Object[] { ctx.npc(), f } : null);
    }

    /** Close the transit walk. */
    public static void walked() { walking.remove(); }

    /** The pace a walk moves at, quickened when it is this worker's own walk that is open. */
    public static float walkSpeed(Activity.Context ctx, float speed) {
        Object[] w = walking.get();
        if (w == null || ctx == null) return speed;
        // Identity check: a different worker walking on the same thread gets no speed-up.
        if (w[0] != ctx.npc()) return speed;
        FixLog.once("Skill trees: Builder Footwork is speeding up build walks");
        // A factor of 1.2 turns a speed of 0.3 into 0.36.
        return (float) (speed * ((Double) w[1]).doubleValue());
    }

    /**
     * Thrifty hands: whether this block's material is kept. Each call also grants a little Builder xp.
     */
    public static boolean thrifty(Activity.Context ctx, Item item) {
        int level = level(ctx);
        if (level <= 0) return false;
        // The xp is granted before the roll, so every call at level 1 or more earns it whether or
        // not the material is kept.
        SkillTrees.addXp(ctx.npc(), SkillTrees.Tree.BUILDER, 0.5f, null, 0f);
        return ctx.level().random.nextDouble() < SkillTrees.thrifty(level);
    }

    /**
     * Send a block that did not fit in the pack to Storage. Returns what Storage did not take.
     */
    public static ItemStack salvage(Activity.Context ctx, ItemStack stack) {
        // Off switches or an empty stack hand the stack back unchanged for the caller to deal
        // with.
        if (!Config.on(Config.SKILLS_ON) || !Config.on(Config.SKILLS_BUILDER) || stack.isEmpty()) return stack;
        // A copy is offered, so the caller's stack is untouched; the return value is the leftover.
        ItemStack left = VillageStock.put(ctx.level(), ctx.mgr(),
                VillageItemOwnership.produce(stack.copy(), ctx.mgr()));
        // Logs only when Storage took at least one item.
        if (left.getCount() < stack.getCount()) FixLog.once("Skill trees: Builders send blocks that don't fit in their pack to Storage");
        return left;
    }

    /** A finished project's blueprint is remembered by the builder. */
    public static void finished(Activity.Context ctx, BuildProjects.Project project) {
        if (project == null) return;
        SkillAbilities.rememberBlueprint(ctx.npc(), project.fileHash);
    }

    /** Crafting time, divided by the builder's craft speed; at least one tick. */
    public static int craftTicks(Activity.Context ctx, int base) {
        double s = SkillTrees.craftSpeed(level(ctx));
        // Rounded, not truncated: base 40 at speed 1.25 gives 32, and a very small result is
        // raised to 1 tick.
        return Math.max(1, (int) Math.round(base / s));
    }

    /**
     * Called after crafting: grants xp, and from level 50 a carpenter bonus; from level 100 a master mason
     * also gets half the made count again for stackable items.
     */
    public static void made(Activity.Context ctx, String itemId, int made) {
        int level = level(ctx);
        if (level <= 0 || made <= 0) return;
        SkillTrees.addXp(ctx.npc(), SkillTrees.Tree.BUILDER, 0.5f * made, null, 0f);
        // Below level 50 only the xp is granted.
        if (level < 50) return;

        Item item;
        // An unknown id or a failed lookup ends the hook after the xp.
        try { item = RecipeBook.item(itemId); }
        catch (RuntimeException | LinkageError e) { return; }
        if (item == null) return;

        int bonus = SkillAbilities.carpenterBonus(item, made);
        if (bonus > 0) {
            give(ctx, item, bonus);
            try { ctx.brain().diary().log("CARPENTER got " + bonus + " extra " + item.getDescription().getString()); }
            catch (RuntimeException ignored) { }
        }

        // Unstackable items get no mason bonus.
        if (level >= 100 && new ItemStack(item).getMaxStackSize() > 1) {
            // Integer halving: 5 made gives 2 extra, 1 made gives none.
            int mason = made / 2;
            if (mason <= 0) return;
            give(ctx, item, mason);
            try { ctx.brain().diary().log("MASTER MASON got " + mason + " extra " + item.getDescription().getString()); }
            catch (RuntimeException ignored) { }
        }
    }

    /** Hands extra items to the worker in full stacks; what does not fit goes to Storage or is dropped. */
    private static void give(Activity.Context ctx, Item item, int count) {
        int stack = new ItemStack(item).getMaxStackSize();
        while (count > 0) {
            // Splits the count into stacks of the item's max size: 70 of a 64-stack item go out as
            // 64, then 6.
            int n = Math.min(count, stack);
            count -= n;
            ItemStack keep = VillageItemOwnership.produce(new ItemStack(item, n), ctx.mgr());
            // When addItem reports failure, the stack is handed to VillageStock.putOrDrop instead.
            if (!ctx.npc().getInventory().addItem(keep)) VillageStock.putOrDrop(ctx.level(), ctx.mgr(), keep, ctx.npc());
        }
    }

    /** Xp for an inspection. */
    public static void inspected(Activity.Context ctx) {
        SkillTrees.addXp(ctx.npc(), SkillTrees.Tree.BUILDER, 1f, "inspect", 10f);
    }

    private BuilderSkills() {}
}
