/*
 * Thin static entry points that let activities reach VillageStock through their Activity.Context,
 * which supplies the level, the village manager and the NPC.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Cross-package face of {@link VillageStock} for activities. */
public final class VillageStockBridge {
    private VillageStockBridge() {}

    public static int count(Activity.Context ctx, Item item) {
        return VillageStock.count(ctx.level(), ctx.mgr(), item);
    }

    public static int take(Activity.Context ctx, Item item, int n) {
        // The taken stack is discarded here; the caller learns only how many items left storage.
        return VillageStock.take(ctx.level(), ctx.mgr(), item, n).getCount();
    }

    /** Store the stack; whatever doesn't fit drops at the NPC. */
    public static void put(Activity.Context ctx, ItemStack stack) {
        ItemStack left = VillageStock.put(ctx.level(), ctx.mgr(), stack);
        // Leftovers, including a stack that could not be bound, drop at the NPC's position.
        if (!left.isEmpty()) ctx.npc().spawnAtLocation(left);
    }

    /** An entry in the brain's diary, if it has one. */
    public static void note(Activity.Context ctx, String line) {
        // Any failure reaching or writing the diary is ignored.
        try { ctx.brain().diary().log(line); } catch (RuntimeException ignored) {}
    }
}
