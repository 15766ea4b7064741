/*
 * Counts, takes and stores items across the containers of a village's valid storage buildings,
 * applying binding rules on the way. boxes gathers each loaded container once and every count and
 * take walks that list, so counts and takes agree only while the same chunks stay loaded; loaded
 * tells whether all storage is present. Takes hand back stacks bound to the village through
 * VillageItemOwnership.produce, and stores bind a plain copy before insert tries each building's
 * deposit, then direct container inserts under each container's filters. Failures from the village
 * modules are caught, giving partial lists or empty results instead of exceptions.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageContainers;
import com.alex.test.village.building.StorageInventory;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.tokens.VillageTokenBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The village's shared storage: reads and writes the containers of its valid,
 * loaded storage buildings.
 *
 * <p>All Dynamic Villages internals stay here, behind one wall.
 */
public final class VillageStock {
    private VillageStock() {}

    /**
     * Walks valid storage buildings' functional blocks, skipping unloaded positions; a container
     * reached from several positions or buildings has one key and is listed once, so its items are
     * not counted twice. An exception ends the walk and returns what was gathered so far.
     */
    private static List<StorageInventory> boxes(ServerLevel level, VillageManager mgr) {
        List<StorageInventory> out = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        try {
            for (Building b : mgr.getBuildings()) {
                if (!(b instanceof StorageBuilding) || !b.isValid()) continue;
                for (BlockPos pos : b.getFunctionalBlocks()) {
                    if (!level.isLoaded(pos)) continue;
                    StorageInventory inv = StorageContainers.inventory(level, pos);
                    if (inv != null && seen.add(inv.key())) out.add(inv);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return out;
    }

    /** The door of the first valid storage building that has one, or {@code null}. */
    static BlockPos door(VillageManager mgr) {
        // Building order decides which door is returned.
        try {
            for (Building b : mgr.getBuildings()) {
                if (b instanceof StorageBuilding && b.isValid() && b.getDoorPos() != null)
                    return b.getDoorPos();
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /** May the village use this stack? Only stacks bound to this village pass. */
    private static boolean usable(ItemStack s, VillageManager mgr) {
        // Unbound stacks never pass here; only takeGear's second pass ever considers them.
        if (s.isEmpty()) return false;
        if (VillageTokenBinding.isBound(s)) return VillageTokenBinding.matches(s, mgr);
        return false;
    }

    /** Count the village's own items matching {@code what} in loaded storage. */
    static int count(ServerLevel level, VillageManager mgr, Predicate<Item> what) { return count(level, mgr, what, false); }

    /** With {@code anyOwner}, every matching stack counts, whatever its binding. */
    public static int count(ServerLevel level, VillageManager mgr, Predicate<Item> what, boolean anyOwner) {
        // The predicate sees only the item, so stacks of one item with different components all
        // count; without anyOwner only stacks bound to this village add their counts.
        int n = 0;
        for (StorageInventory b : boxes(level, mgr))
            for (int i = 0; i < b.size(); i++) {
                ItemStack s = b.peek(i);
                if (what.test(s.getItem())
                        && (anyOwner ? !s.isEmpty() : usable(s, mgr))) n += s.getCount();
            }
        return n;
    }

    static int count(ServerLevel level, VillageManager mgr, Item item) { return count(level, mgr, i -> i == item); }

    /**
     * Take up to {@code n} of the village's own items matching {@code what}, as one
     * stack of a single kind, bound to this village.
     */
    static ItemStack take(ServerLevel level, VillageManager mgr, Predicate<Item> what, int n) {
        // Fixed at false, so the ownership test below reduces to usable.
        boolean anyOwner = false;
        ItemStack got = ItemStack.EMPTY;
        for (StorageInventory room : boxes(level, mgr)) {
            for (int i = 0; i < room.size() && got.getCount() < n; i++) {
                ItemStack s = room.peek(i);
                if (!what.test(s.getItem()) || !(anyOwner ? !s.isEmpty() : usable(s, mgr))) continue;
                // only the same kind mixes into one stack
                ItemStack bare = VillageStamps.plain(s.copyWithCount(1));
                if (!got.isEmpty() && !ItemStack.isSameItemSameComponents(bare, got)) continue;
                // Each take is capped by what is still wanted and by room left in one stack: with
                // n 100, a max stack of 64 and two slots of 40, the first take is 40, the second
                // min(60, 24) is 24, and got reaches 64.
                ItemStack part = room.take(i, Math.min(n - got.getCount(), bare.getMaxStackSize() - got.getCount()));
                if (!part.isEmpty())
                    if (got.isEmpty()) got = bare.copyWithCount(part.getCount());
                    else got.grow(part.getCount());
            }
            // Further containers are skipped once n is met or the result is a full stack, so
            // asking for more than one stack yields at most one full stack.
            if (got.getCount() >= n || (!got.isEmpty() && got.getCount() >= got.getMaxStackSize())) break;
        }
        // The result is bound to this village again, since bare was stripped of its marks.
        return got.isEmpty() ? got : VillageItemOwnership.produce(got, mgr);
    }

    /** Take up to {@code n} of {@code item}. */
    static ItemStack take(ServerLevel level, VillageManager mgr, Item item, int n) {
        return take(level, mgr, i -> i == item, n);
    }

    /**
     * One piece of gear out of stock: the village's own pieces first, then unbound
     * pieces the village may use, which are returned as they are.
     */
    static ItemStack takeGear(ServerLevel level, VillageManager mgr, Item item) {
        return takeGear(level, mgr, st -> st.is(item));
    }

    static ItemStack takeGear(ServerLevel level, VillageManager mgr, Predicate<ItemStack> what) {
        // First pass: the village's own pieces, stripped and rebound so the returned piece carries
        // a fresh binding.
        for (StorageInventory room : boxes(level, mgr)) for (int i = 0; i < room.size(); i++) {
            ItemStack s = room.peek(i);
            if (!s.isEmpty() && what.test(s) && usable(s, mgr)) {
                ItemStack part = room.take(i, 1);
                if (!part.isEmpty()) return VillageItemOwnership.produce(VillageStamps.plain(part), mgr);
            }
        }
        // Reached only when no own piece was taken: unbound pieces that
        // VillageItemOwnership.mayUse allows are handed back untouched, and any failure in that
        // check counts as not allowed.
        for (StorageInventory room : boxes(level, mgr)) for (int i = 0; i < room.size(); i++) {
            ItemStack s = room.peek(i);
            if (s.isEmpty() || !what.test(s) || VillageTokenBinding.isBound(s)) continue;
            boolean ok;
            try { ok = VillageItemOwnership.mayUse(s, mgr); }
            catch (RuntimeException | LinkageError weird) { ok = false; }
            // A take that comes back empty moves on to the next slot.
            if (ok) { ItemStack got = room.take(i, 1); if (!got.isEmpty()) return got; }
        }
        return ItemStack.EMPTY;
    }

    /** Count the village's own tokens of this item. */
    static int countOwn(ServerLevel level, VillageManager mgr, Item item) {
        int n = 0;
        for (StorageInventory room : boxes(level, mgr)) for (int i = 0; i < room.size(); i++) {
            ItemStack s = room.peek(i);
            if (s.is(item) && VillageTokenBinding.isBound(s) && VillageTokenBinding.matches(s, mgr)) n += s.getCount();
        }
        return n;
    }

    /** Take up to {@code n} of the village's own tokens of this item; foreign ones stay. */
    static ItemStack takeOwn(ServerLevel level, VillageManager mgr, Item item, int n) {
        // Matches on item and own binding only, so stacks with different components are pooled;
        // each take asks for what is still missing, n minus got.
        int got = 0;
        for (StorageInventory room : boxes(level, mgr)) {
            for (int i = 0; i < room.size() && got < n; i++) {
                ItemStack s = room.peek(i);
                if (s.is(item) && VillageTokenBinding.isBound(s) && VillageTokenBinding.matches(s, mgr))
                    got += room.take(i, n - got).getCount();
            }
            if (got >= n) break;
        }
        // The result is built fresh from the item and the total count, so components of the taken
        // stacks are not carried over; produce then binds it.
        return got == 0 ? ItemStack.EMPTY : VillageItemOwnership.produce(new ItemStack(item, got), mgr);
    }

    /** Pull up to {@code n} own tokens of {@code sample}'s market kind, as the stacks taken. */
    static List<ItemStack> takeOwnLike(ServerLevel level, VillageManager mgr, ItemStack sample, int n) {
        List<ItemStack> out = new ArrayList<>();
        // The target is the sample's market kind, so the sample's binding, name and recycle stamp
        // do not narrow the match.
        ItemStack want = VillageStamps.marketKind(sample.copyWithCount(1));
        int got = 0;
        for (StorageInventory room : boxes(level, mgr)) for (int i = 0; i < room.size() && got < n; i++) {
            ItemStack s = room.peek(i);
            if (!s.is(sample.getItem()) || !VillageTokenBinding.isBound(s)
                    || !VillageTokenBinding.matches(s, mgr)) continue;
            // Each candidate is reduced the same way before comparing, so stamped and unstamped
            // stacks of one kind both qualify.
            if (!ItemStack.isSameItemSameComponents(VillageStamps.marketKind(s.copyWithCount(1)), want)) continue;
            // Taken stacks are kept exactly as they came out, binding and recycle stamp included,
            // one list entry per slot drawn from.
            ItemStack part = room.take(i, n - got);
            if (!part.isEmpty()) { got += part.getCount(); out.add(part); }
        }
        return out;
    }

    /** The market kinds of the village's own tokens in stock, with summed counts. */
    static List<ItemStack> ownStacks(ServerLevel level, VillageManager mgr) {
        List<ItemStack> out = new ArrayList<>();
        for (StorageInventory room : boxes(level, mgr)) for (int i = 0; i < room.size(); i++) {
            ItemStack s = room.peek(i);
            if (s.isEmpty() || !VillageTokenBinding.isBound(s) || !VillageTokenBinding.matches(s, mgr)) continue;
            // Counts are summed per market kind in the order kinds are first met; stacks of 10 and
            // 5 differing only by recycle stamp give one entry of 15 carrying no stamp.
            ItemStack plain = VillageStamps.marketKind(s.copyWithCount(1));
            boolean merged = false;
            for (ItemStack o : out) if (ItemStack.isSameItemSameComponents(o.copyWithCount(1), plain)) {
                o.grow(s.getCount());
                merged = true;
                break;
            }
            if (!merged) out.add(plain.copyWithCount(s.getCount()));
        }
        return out;
    }

    /** Count the village's own tokens matching {@code sample}'s market kind. */
    static int countOwnLike(ServerLevel level, VillageManager mgr, ItemStack sample) {
        // Same filter as takeOwnLike over the same containers, so this equals what takeOwnLike
        // could pull while nothing changes in between.
        ItemStack want = VillageStamps.marketKind(sample.copyWithCount(1));
        int n = 0;
        for (StorageInventory room : boxes(level, mgr)) for (int i = 0; i < room.size(); i++) {
            ItemStack s = room.peek(i);
            if (s.is(sample.getItem()) && VillageTokenBinding.isBound(s)
                    && VillageTokenBinding.matches(s, mgr)
                    && ItemStack.isSameItemSameComponents(VillageStamps.marketKind(s.copyWithCount(1)), want))
                n += s.getCount();
        }
        return n;
    }

    /**
     * Bind a plain copy of the stack to this village and store it. Returns what didn't
     * fit, or the original stack if it couldn't be bound.
     */
    static ItemStack put(ServerLevel level, VillageManager mgr, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // The stack is stripped of marks before binding, so whatever binding it carried is
        // replaced by this village's.
        ItemStack s = VillageItemOwnership.produce(VillageStamps.plain(stack), mgr);
        // When binding yields nothing, the caller's original stack comes back whole and nothing is
        // stored.
        if (s.isEmpty()) return stack;
        return insert(level, mgr, s);
    }

    /** Store a copy of the stack unchanged; returns what didn't fit. */
    static ItemStack putAsIs(ServerLevel level, VillageManager mgr, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // A copy is inserted because insert changes the stack it is given, which keeps the
        // caller's stack unchanged.
        return insert(level, mgr, stack.copy());
    }

    /**
     * Store the stack: first through each storage building's own deposit, then the
     * rest into loaded containers whose filters take it. Returns what is left.
     */
    private static ItemStack insert(ServerLevel level, VillageManager mgr, ItemStack s) {
        // Pass one offers the stack to each building's own deposit; the emptiness checks rely on
        // depositItems shrinking s in place, as its result is not used.
        List<StorageBuilding> rooms = rooms(mgr);
        for (StorageBuilding room : rooms) {
            if (s.isEmpty()) return s;
            try {
                if (room.mayUse(level, s)) room.depositItems(level, s);
            } catch (RuntimeException | LinkageError weird) {}
        }
        if (s.isEmpty()) return s;
        // leftovers go straight into the containers, each container once, filters respected
        Set<Object> seen = new HashSet<>();
        for (StorageBuilding room : rooms) {
            try {
                for (BlockPos pos : room.getFunctionalBlocks()) {
                    if (s.isEmpty()) return s;
                    if (!level.isLoaded(pos) || !filterTakes(level, room, pos, s)) continue;
                    StorageInventory inv = StorageContainers.inventory(level, pos);
                    // insert returns the remainder, which replaces s for the next container.
                    if (inv != null && seen.add(inv.key())) s = inv.insert(s, false);
                }
                // the content index is a cache — our direct inserts made it stale
                room.invalidateContentIndex();
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return s;
    }

    /** Does the container at {@code pos} take this item? Locked containers take nothing. */
    private static boolean filterTakes(ServerLevel level, StorageBuilding room, BlockPos pos, ItemStack s) {
        // Checks run in order and the first filter that is set decides: item frames, then chosen
        // items, then the building's deposit filters with its kept-out list.
        if (room.isLocked(level, pos)) return false;
        java.util.Set<Item> framed = room.frameFilter(level, pos);
        if (!framed.isEmpty()) return framed.contains(s.getItem());
        java.util.List<Item> picked = room.chosenItems(level, pos);
        if (!picked.isEmpty()) return picked.contains(s.getItem());
        return StorageBuilding.DepositFilter.accepts(room.depositFilters(level, pos), room.depositKeptOut(level, pos), s);
    }

    /**
     * Valid storage buildings in the manager's order; a failure returns those found before it.
     */
    private static List<StorageBuilding> rooms(VillageManager mgr) {
        List<StorageBuilding> out = new ArrayList<>();
        try {
            for (Building b : mgr.getBuildings())
                if (b instanceof StorageBuilding sb && b.isValid()) out.add(sb);
        } catch (RuntimeException | LinkageError ignored) {}
        return out;
    }

    /** Store or drop — whatever doesn't fit falls at {@code at}'s feet. */
    static void putOrDrop(ServerLevel level, VillageManager mgr, ItemStack stack, Entity at) {
        ItemStack left = put(level, mgr, stack);
        // Leftovers include the whole stack when binding failed; with no entity nothing is spawned
        // and this method keeps nothing.
        if (!left.isEmpty() && at != null) at.spawnAtLocation(left);
    }

    /** Is every storage block loaded, with at least one there? */
    static boolean loaded(ServerLevel level, VillageManager mgr) {
        // Unlike boxes, one unloaded position makes this false, as do a village with no storage
        // blocks and a failed walk; while it is true, counts cover all storage.
        boolean any = false;
        try {
            for (Building b : mgr.getBuildings()) {
                if (!(b instanceof StorageBuilding) || !b.isValid()) continue;
                for (BlockPos pos : b.getFunctionalBlocks()) {
                    if (!level.isLoaded(pos)) return false;
                    any = true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return any;
    }
}
