// Stand-in for the host villages mod: FletchArrowsActivity (makes arrows at Storage as the game's recipe does, a flint, a
// stick (or a plank or a log) and a feather making 4, from the goods in Storage, sifting four gravel into a flint where
// it has no flint; an order's arrows go to its chest, or into Storage when it names none; those an archer makes for
// itself go in its pack).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.brain.SpotWalk;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageContainers;
import com.alex.test.village.building.StorageInventory;
import com.alex.test.village.tokens.VillageItemOwnership;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class FletchArrowsActivity extends Activity {
    public enum Product { ARROWS }

    /** Arrows a flint, a stick and a feather make; gravel sifted into one flint; ticks one making takes. */
    private static final int PER_CRAFT = 4, GRAVEL_PER_FLINT = 4, CRAFT_TICKS = 20;
    /** What a making takes for its stick, first found first: a stick, else a plank or a log, as the game makes sticks of. */
    private static final List<Predicate<ItemStack>> WOOD =
            List.of(s -> s.is(Items.STICK), s -> s.is(ItemTags.PLANKS), s -> s.is(ItemTags.LOGS));

    private final Product product;
    private final int wanted;
    private final BlockPos deliverTo;
    private final UUID orderId;
    private final boolean forSelf;
    private final SpotWalk walk = new SpotWalk();
    private int made;
    private int undelivered;
    private int work;

    public FletchArrowsActivity(Product product, int wanted, BlockPos deliverTo, UUID orderId) {
        this(product, wanted, deliverTo, orderId, false);
    }

    private FletchArrowsActivity(Product product, int wanted, BlockPos deliverTo, UUID orderId, boolean forSelf) {
        this.product = product;
        this.wanted = wanted;
        this.deliverTo = deliverTo;
        this.orderId = orderId;
        this.forSelf = forSelf;
    }

    public static FletchArrowsActivity forOrder(Product product, int wanted, BlockPos deliverTo, UUID orderId) {
        return new FletchArrowsActivity(product, wanted, deliverTo, orderId);
    }

    /** Arrows an archer makes for its own pack. */
    public static FletchArrowsActivity forSelf(int wanted) {
        return new FletchArrowsActivity(Product.ARROWS, wanted, null, null, true);
    }

    /** Whether the nearest Storage holds what one making takes: a flint (or four gravel), a stick (or the wood the game's
     *  recipes make sticks of) and a feather; a making stops when they run out, whatever count is asked for. */
    public static boolean canMake(Activity.Context ctx, Product product, int count) {
        StorageBuilding storage = ctx == null ? null : FetchFromStorageActivity.nearestStorage(ctx);
        if (storage == null || product == null || count <= 0) return false;
        return stored(ctx, storage, Items.FLINT) + stored(ctx, storage, Items.GRAVEL) / GRAVEL_PER_FLINT > 0
                && wood(ctx, storage) != null && stored(ctx, storage, Items.FEATHER) > 0;
    }

    /** The first of WOOD that Storage holds; null with none. */
    private static Predicate<ItemStack> wood(Activity.Context ctx, StorageBuilding storage) {
        for (Predicate<ItemStack> w : WOOD)
            if (storage.countMatching(ctx.level(), w) > 0) return w;
        return null;
    }

    private static int stored(Activity.Context ctx, StorageBuilding storage, Item item) {
        return storage.countMatching(ctx.level(), s -> s.is(item));
    }

    /** Takes n of the item from the Storage's chests, one at a time. */
    private static void take(Activity.Context ctx, StorageBuilding storage, Item item, int n) {
        for (int i = 0; i < n; i++) storage.withdrawMatchingNear(ctx.level(), storage.getDoorPos(), Double.MAX_VALUE, s -> s.is(item));
    }

    public int wanted() { return wanted; }

    public int made() { return made; }

    @Override
    public String name() { return "fletching " + product.name().toLowerCase(); }

    /** At Storage, one making every CRAFT_TICKS while fewer than wanted are made and Storage holds what one takes; then
     *  the arrows are brought where they go. DONE once some were made, FAILED with none. */
    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        StorageBuilding storage = FetchFromStorageActivity.nearestStorage(ctx);
        if (storage == null) return Activity.Status.FAILED;
        if (made < wanted && canMake(ctx, product, 1)) {
            Activity.Status w = walk.tick(ctx, storage.getDoorPos());
            if (w != Activity.Status.DONE) return w;
            if (++work < CRAFT_TICKS) return Activity.Status.RUNNING;
            work = 0;
            if (stored(ctx, storage, Items.FLINT) > 0) take(ctx, storage, Items.FLINT, 1);
            else take(ctx, storage, Items.GRAVEL, GRAVEL_PER_FLINT);
            storage.withdrawMatchingNear(ctx.level(), storage.getDoorPos(), Double.MAX_VALUE, wood(ctx, storage));
            take(ctx, storage, Items.FEATHER, 1);
            made += PER_CRAFT;
            if (forSelf) ctx.npc().getInventory().addItem(new ItemStack(Items.ARROW, PER_CRAFT));
            else undelivered += PER_CRAFT;
            return Activity.Status.RUNNING;
        }
        if (undelivered > 0) {
            Activity.Status w = walk.tick(ctx, deliverTo != null ? deliverTo : storage.getDoorPos());
            if (w == Activity.Status.RUNNING) return w;
            ItemStack arrows = VillageItemOwnership.produce(new ItemStack(Items.ARROW, undelivered), ctx.mgr());
            StorageInventory chest = deliverTo == null ? null : StorageContainers.inventory(ctx.level(), deliverTo);
            ItemStack left = chest != null && w == Activity.Status.DONE ? chest.insert(arrows, false) : storage.depositItems(ctx.level(), arrows);
            if (!left.isEmpty()) ctx.npc().spawnAtLocation(left);
            undelivered = 0;
        }
        return made > 0 ? Activity.Status.DONE : Activity.Status.FAILED;
    }

    @Override
    public void stop(Activity.Context ctx) {
        walk.stop(ctx);
        super.stop(ctx);
    }
}
