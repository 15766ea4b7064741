/*
 * Tracks the items a builder carries for a job, in two places. The part that went into his
 * inventory is recorded only as per-item counts in his persistent NBT. The rest lives in this
 * object's overflow list. Every read of the marks is trimmed to what the inventory really holds,
 * so items lost or used elsewhere shrink the marks. Taking goes to the overflow first and then to
 * marked inventory stacks, unmarking as it goes. setAside lets inventory code keep the marked
 * items apart.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The items a builder carries for a job. Items put into the builder's inventory are marked by
 * count in its persistent data; what does not fit is kept in an overflow list.
 */
public final class WorkPack {

    /** The NBT key: item id → count carried, on the builder's {@code persistentData}. */
    static final String TAG = "zentetra_additions:work_pack";

    /** Stacks that did not fit into the builder's inventory. */
    private final List<ItemStack> overflow = new ArrayList<>();

    /**
     * Puts as much of the stack as fits into the builder's inventory and marks it; the rest is
     * stacked into the overflow.
     */
    public void add(NpcEntity npc, ItemStack s) {
        // A null or empty stack adds nothing.
        if (s == null || s.isEmpty()) return;
        // Working on a copy leaves the caller's stack unchanged.
        ItemStack rest = s.copy();
        if (npc != null) {
            try {
                InventoryManager inv = npc.getInventory();
                // The marks are raised only when addItem reports success. On failure or an
                // exception the whole stack stays in rest and goes to the overflow.
                int fit = Math.min(rest.getCount(), inv.capacityFor(rest));
                if (fit > 0 && inv.addItem(rest.copyWithCount(fit))) {
                    mark(npc, rest.getItem(), fit);
                    rest.shrink(fit);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Keep the whole stack in the overflow instead.
            }
        }
        if (rest.isEmpty()) return;
        // Stack what is left with matching overflow stacks first.
        for (ItemStack o : overflow) {
            // An overflow stack of 60 with a maximum of 64 takes 4 of an incoming 10. The other 6
            // become a new overflow stack.
            if (ItemStack.isSameItemSameComponents(o, rest) && o.getCount() < o.getMaxStackSize()) {
                int k = Math.min(rest.getCount(), o.getMaxStackSize() - o.getCount());
                o.grow(k); rest.shrink(k);
                if (rest.isEmpty()) return;
            }
        }
        overflow.add(rest);
    }

    public void addAll(NpcEntity npc, Collection<ItemStack> stacks) { for (ItemStack s : stacks) add(npc, s); }

    /** How many of the item the builder carries: overflow plus the marked inventory items. */
    public int count(NpcEntity npc, Item item) {
        int n = 0;
        for (ItemStack o : overflow) if (o.is(item)) n += o.getCount();
        // Marked counts are already capped by what the inventory holds, so unmarked copies of the
        // same item are not counted.
        return n + inInventory(npc).getOrDefault(item, 0);
    }

    public boolean isEmpty(NpcEntity npc) { return overflow.isEmpty() && inInventory(npc).isEmpty(); }

    /** The kinds of items carried: the marked inventory kinds plus the overflow kinds. */
    public List<Item> kinds(NpcEntity npc) {
        // Marked kinds come first, in map order, and overflow kinds are added once each.
        List<Item> out = new ArrayList<>(inInventory(npc).keySet());
        for (ItemStack o : overflow) if (!out.contains(o.getItem())) out.add(o.getItem());
        return out;
    }

    /**
     * Takes up to {@code n} of the item, from the overflow first, then from the marked stacks in
     * the inventory, and returns what was taken.
     */
    public List<ItemStack> take(NpcEntity npc, Item item, int n) {
        List<ItemStack> got = new ArrayList<>();

        // split takes items out of the overflow stack itself. Emptied stacks are swept out right
        // after the loop.
        for (ItemStack o : overflow) {
            if (n <= 0) break;
            if (!o.is(item)) continue;
            int k = Math.min(n, o.getCount()); got.add(o.split(k)); n -= k;
        }
        overflow.removeIf(ItemStack::isEmpty);

        // Then the marked items in the inventory, never more than is marked.
        if (n > 0 && npc != null) {
            // Never more than the marked count: with 11 still wanted and 10 marked, 10 are taken,
            // even if the inventory holds more.
            int mine = Math.min(n, inInventory(npc).getOrDefault(item, 0));
            var inv = npc.getInventory();
            // Only slots 0 to 26 are searched, so marked items in later slots are not taken here.
            for (int i = 0; i < 27 && mine > 0; i++) {
                ItemStack s = inv.getSlot(i);
                if (s == null || s.isEmpty() || !s.is(item)) continue;
                int k = Math.min(mine, s.getCount());
                got.add(s.copyWithCount(k));
                unmark(npc, item, k);
                // The slot gets a shrunk copy, or EMPTY when nothing is left, instead of being
                // changed in place.
                ItemStack rest = s.copy(); rest.shrink(k);
                inv.setSlot(i, rest.isEmpty() ? ItemStack.EMPTY : rest);
                mine -= k;
            }
        }
        return got;
    }

    /** Spends {@code n} of the item, the same way {@link #take} removes it. */
    public void use(NpcEntity npc, Item item, int n) { take(npc, item, n); }

    /** Takes out everything carried, marked inventory items and overflow, and returns it. */
    public List<ItemStack> drain(NpcEntity npc) {
        List<ItemStack> out = new ArrayList<>();
        // Taking Integer.MAX_VALUE of each kind empties both the overflow and every marked count.
        // Unmarked inventory items stay where they are.
        for (Item i : kinds(npc)) out.addAll(take(npc, i, Integer.MAX_VALUE));
        overflow.clear();
        return out;
    }

    // ── the marks (persistentData) ─────────────────────────────────────────

    /**
     * The marked counts per item, read off the persisted NBT and trimmed to what the inventory
     * actually holds. A trimmed result is saved back.
     */
    static Map<Item, Integer> inInventory(NpcEntity npc) {
        Map<Item, Integer> m = new LinkedHashMap<>();
        if (npc == null) return m;
        try {
            CompoundTag t = npc.getPersistentData().getCompound(TAG);
            // A builder with no marks gets an empty map without scanning his inventory.
            if (t.isEmpty()) return m;
            Map<Item, Integer> have = new LinkedHashMap<>();
            // Counts are summed over all slots, so stacks split across slots count together.
            for (ItemStack s : npc.getInventory().getSlots()) {
                if (s != null && !s.isEmpty()) have.merge(s.getItem(), s.getCount(), Integer::sum);
            }
            boolean trimmed = false;
            for (String k : t.getAllKeys()) {
                Item i = BuiltInRegistries.ITEM.get(ResourceLocation.parse(k));
                // Each mark is capped by what is held: a mark of 20 with 12 in the inventory reads
                // as 12, and the mark is saved back as 12.
                int n = Math.min(t.getInt(k), have.getOrDefault(i, 0));
                if (n != t.getInt(k)) trimmed = true;
                // Ids that resolve to air and counts trimmed to zero are left out, so the save
                // below drops them from the NBT.
                if (i != Items.AIR && n > 0) m.put(i, n);
            }
            if (trimmed) save(npc, m);
        } catch (RuntimeException ignored) {
        }
        return m;
    }

    private static void mark(NpcEntity npc, Item item, int n) {
        // Starts from the trimmed marks, so stale counts are cut before the new ones are added.
        Map<Item, Integer> m = inInventory(npc);
        m.merge(item, n, Integer::sum);
        save(npc, m);
    }

    private static void unmark(NpcEntity npc, Item item, int n) {
        Map<Item, Integer> m = inInventory(npc);
        int left = m.getOrDefault(item, 0) - n;
        // A count that falls to zero or below removes the item's entry.
        if (left > 0) m.put(item, left); else m.remove(item);
        save(npc, m);
    }

    private static void save(NpcEntity npc, Map<Item, Integer> m) {
        CompoundTag t = new CompoundTag();
        m.forEach((i, n) -> {
            if (n > 0) t.putInt(BuiltInRegistries.ITEM.getKey(i).toString(), n);
        });
        // An empty result removes the tag, so the next inInventory returns early.
        if (t.isEmpty()) npc.getPersistentData().remove(TAG);
        else npc.getPersistentData().put(TAG, t);
    }

    /**
     * Raises the per-slot {@code aside} counts so the marked items are set aside, never beyond a
     * slot's own count.
     */
    public static void setAside(NpcEntity npc, int[] aside) {
        // m is a fresh map, so using up its counts below does not touch the saved marks.
        Map<Item, Integer> m = inInventory(npc);
        if (m.isEmpty() || aside == null) return;
        var inv = npc.getInventory();
        for (int i = 0; i < aside.length; i++) {
            ItemStack s = inv.getSlot(i);
            if (s == null || s.isEmpty()) continue;
            int want = m.getOrDefault(s.getItem(), 0);
            if (want <= 0) continue;
            // Each slot sets aside only what is still wanted and not yet aside. With 10
            // cobblestone marked, a slot of 6 with 2 aside gains 4, and the next slot gains the
            // remaining 6.
            int more = Math.min(want, s.getCount() - aside[i]);
            if (more > 0) {
                aside[i] += more;
                m.put(s.getItem(), want - more);
            }
        }
    }
}
