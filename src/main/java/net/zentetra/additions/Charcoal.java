/*
 * Helpers called from village activities with an Activity.Context: takeSaplingFuel removes a fixed
 * batch of saplings from a storage building for a furnace, saplingsInVillage totals saplings
 * across storage, and saplingDrop rolls for a sapling from a broken leaf block. Sapling fuel and
 * drops are each gated by config, and the stock setting that saplingTarget returns also acts as
 * the drop switch.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Saplings: burnt in batches as furnace fuel, counted across the village's storage, and dropped
 * now and then from leaves.
 */
public final class Charcoal {
    /** Saplings burnt per batch. */
    public static final int SAPLINGS_PER_BATCH = 8;

    /** Take one batch of saplings from storage near the furnace as fuel.  Burns only a whole
     *  batch: if fewer come out than expected, the ones taken go back.  Returns whether a batch
     *  was burnt. */
    public static boolean takeSaplingFuel(Activity.Context ctx,
                                          StorageBuilding storage,
                                          BlockPos furnace) {
        // Missing storage or furnace, or the option being off, burns nothing.
        if (storage == null || furnace == null || !Config.on(Config.SAPLING_FUEL)) return false;
        try {
            // Only burn a whole batch: if storage doesn't hold it, touch nothing.
            if (storage.countMatching(ctx.level(), s -> s.is(ItemTags.SAPLINGS))
                    < SAPLINGS_PER_BATCH) return false;
            // Saplings come out one withdrawal at a time, and the batch is counted in saplings;
            // on success the stacks in got are never returned to storage, which is what burning
            // them amounts to.
            List<ItemStack> got = new ArrayList<>();
            int taken = 0;
            while (taken < SAPLINGS_PER_BATCH) {
                ItemStack s = storage.withdrawMatchingNear(ctx.level(), furnace, 64 * 64,
                        st -> st.is(ItemTags.SAPLINGS));
                // An empty stack means nothing more matched near the furnace, which can happen
                // even after the whole-storage count passed.
                if (s.isEmpty()) break;
                int need = SAPLINGS_PER_BATCH - taken;
                // Saplings beyond the batch go straight back to storage.
                if (s.getCount() > need) storage.depositItems(ctx.level(), s.split(s.getCount() - need));
                got.add(s);
                taken += s.getCount();
            }
            if (taken < SAPLINGS_PER_BATCH) {
                // Came up short after all: put the handful back and burn nothing this round.
                for (ItemStack s : got) storage.depositItems(ctx.level(), s);
                return false;
            }
            // A failure to log is ignored so it cannot turn a completed burn into a false result.
            try { ctx.brain().diary().log("TORCH burnt " + SAPLINGS_PER_BATCH + " saplings as fuel"); }
            catch (RuntimeException ignored) {}
            return true;
        } catch (RuntimeException ex) {
            // Any other runtime failure is logged and reported as no batch burnt.
            Log.info("Sapling fuel failed: " + ex);
            return false;
        }
    }

    /** The configured sapling stock; 0 or less turns sapling drops off. */
    public static int saplingTarget() { return Config.SAPLING_STOCK.get(); }

    /** Saplings held across every valid storage building in the village. */
    public static int saplingsInVillage(Activity.Context ctx) {
        int n = 0;
        try {
            // Invalid storage buildings are skipped; a failure part way through returns the count
            // gathered so far.
            for (Building b : ctx.mgr().getBuildings()) {
                if (b instanceof StorageBuilding s && s.isValid())
                    n += s.countMatching(ctx.level(), st -> st.is(ItemTags.SAPLINGS));
            }
        } catch (RuntimeException ignored) {}
        return n;
    }

    /** Maybe a sapling from a broken leaf block, or an empty stack. */
    public static ItemStack saplingDrop(Activity.Context ctx, BlockState leaf) {
        if (saplingTarget() <= 0 || !leaf.is(BlockTags.LEAVES)) return ItemStack.EMPTY;
        // Jungle leaves drop saplings half as often.
        float chance = leaf.is(Blocks.JUNGLE_LEAVES) ? 0.025F : 0.05F;
        // A roll below the chance wins: 5 in 100 for most leaves, 2.5 in 100 for jungle leaves.
        if (ctx.level().random.nextFloat() >= chance) return ItemStack.EMPTY;
        Item sapling = saplingFor(leaf);
        return sapling == null ? ItemStack.EMPTY : new ItemStack(sapling);
    }

    private static Item saplingFor(BlockState leaf) {
        // Leaves whose sapling isn't named after them as <wood>_sapling.
        if (leaf.is(Blocks.MANGROVE_LEAVES)) return Items.MANGROVE_PROPAGULE;
        if (leaf.is(Blocks.AZALEA_LEAVES)) return Items.AZALEA;
        if (leaf.is(Blocks.FLOWERING_AZALEA_LEAVES)) return Items.FLOWERING_AZALEA;
        // Other leaves map by name within the same namespace, for example minecraft:oak_leaves to
        // minecraft:oak_sapling; blocks whose id does not end in _leaves give null.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(leaf.getBlock());
        if (!id.getPath().endsWith("_leaves")) return null;
        String base = id.getPath().substring(0, id.getPath().length() - "_leaves".length());
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), base + "_sapling"));
        // The item must carry the saplings tag, so a same-named item that is not a sapling gives
        // null and saplingDrop returns an empty stack.
        return item.filter(i -> new ItemStack(i).is(ItemTags.SAPLINGS)).orElse(null);
    }

    private Charcoal() {}
}
