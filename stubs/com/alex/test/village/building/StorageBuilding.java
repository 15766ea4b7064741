// Stand-in for the host villages mod: StorageBuilding, a storage room whose chests are Container block entities in the level.
package com.alex.test.village.building;

import com.alex.test.village.tokens.ItemFrameTokenRegistry;
import com.alex.test.village.tokens.VillageTokenBinding;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StorageBuilding extends Building {
    /** Kinds of goods a villager fetches from storage. */
    public enum ResourceType {
        FOOD, WOOD, STONE, ANY;

        public boolean matches(ItemStack s) {
            if (s.isEmpty()) return false;
            return switch (this) {
                case FOOD -> s.get(DataComponents.FOOD) != null;
                case WOOD -> s.is(ItemTags.LOGS) || s.is(ItemTags.PLANKS);
                case STONE -> s.is(ItemTags.STONE_CRAFTING_MATERIALS);
                case ANY -> true;
            };
        }
    }

    /** A chest's deposit rule: it takes one kind of goods. */
    public record DepositFilter(ResourceType type) {
        public boolean accepts(ItemStack s) { return type.matches(s); }

        /** True when no filter is set or one of them takes the stack. */
        public static boolean anyAccepts(List<DepositFilter> filters, ItemStack s) {
            if (filters == null || filters.isEmpty()) return true;
            for (DepositFilter f : filters) if (f.accepts(s)) return true;
            return false;
        }

        /** Like anyAccepts, but items kept out are refused first. */
        public static boolean accepts(List<DepositFilter> filters, Set<Item> keptOut, ItemStack s) {
            if (keptOut != null && keptOut.contains(s.getItem())) return false;
            return anyAccepts(filters, s);
        }
    }

    private final Map<BlockPos, List<DepositFilter>> depositFilters = new HashMap<>();
    private final Map<BlockPos, Set<Item>> keptOut = new HashMap<>();
    private final Map<BlockPos, Set<Item>> frameFilters = new HashMap<>();
    private final Map<BlockPos, List<Item>> chosenItems = new HashMap<>();
    private final Set<BlockPos> locked = new HashSet<>();

    public StorageBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                           BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    /** Adds a chest position of this room. */
    public void addChest(BlockPos pos) { addFunctionalBlock(pos); }

    public List<DepositFilter> depositFilters(ServerLevel level, BlockPos chest) { return depositFilters.getOrDefault(chest, List.of()); }
    public Set<Item> depositKeptOut(ServerLevel level, BlockPos chest) { return keptOut.getOrDefault(chest, Set.of()); }
    public Set<Item> frameFilter(ServerLevel level, BlockPos chest) { return frameFilters.getOrDefault(chest, Set.of()); }
    public List<Item> chosenItems(ServerLevel level, BlockPos chest) { return chosenItems.getOrDefault(chest, List.of()); }
    public boolean isLocked(ServerLevel level, BlockPos chest) { return locked.contains(chest); }

    /** A container in this room counts as storage. */
    public boolean isStorageContainerInRoom(ServerLevel level, BlockPos pos) {
        return isInRoom(pos) && StorageContainers.isStorageContainer(level, pos);
    }

    /** The room's chests that are containers now. */
    public List<BlockPos> chests(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : functionalBlocks) if (isStorageContainerInRoom(level, p)) out.add(p);
        return out;
    }

    public static List<StorageInventory> inventories(ServerLevel level, Collection<BlockPos> chests) {
        List<StorageInventory> out = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (BlockPos p : chests) {
            StorageInventory inv = StorageContainers.inventory(level, p);
            if (inv != null && seen.add(inv.key())) out.add(inv);
        }
        return out;
    }

    /** Nothing to drop: the index is read from the chests at each look-up. */
    public void invalidateContentIndex() {}

    /** Item -> chests holding it, as the chests hold it now, so a change made by anyone (a player's click too) is seen. */
    private Map<Item, Set<BlockPos>> index(ServerLevel level) {
        Map<Item, Set<BlockPos>> idx = new LinkedHashMap<>();
        for (BlockPos p : chests(level)) {
            StorageInventory inv = StorageContainers.inventory(level, p);
            for (int i = 0; i < inv.size(); i++) {
                ItemStack s = inv.peek(i);
                if (!s.isEmpty()) idx.computeIfAbsent(s.getItem(), k -> new LinkedHashSet<>()).add(p);
            }
        }
        return idx;
    }

    public List<BlockPos> findChestsWithItem(ServerLevel level, ItemStack sample) {
        return new ArrayList<>(index(level).getOrDefault(sample.getItem(), Set.of()));
    }

    public List<BlockPos> findChestsWithResource(ServerLevel level, ResourceType type) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : chests(level)) if (!peekResourceFromChest(level, p, type, null).isEmpty()) out.add(p);
        return out;
    }

    /** Villagers may use anything but a village token. */
    public boolean mayUse(ServerLevel level, ItemStack s) { return !s.isEmpty() && !ItemFrameTokenRegistry.isToken(s); }

    public ItemStack peekResourceFromChest(ServerLevel level, BlockPos pos, ResourceType type, Predicate<Item> skip) {
        StorageInventory inv = StorageContainers.inventory(level, pos);
        if (inv == null) return ItemStack.EMPTY;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack s = inv.peek(i);
            if (type.matches(s) && (skip == null || !skip.test(s.getItem())) && mayUse(level, s)) return s;
        }
        return ItemStack.EMPTY;
    }

    public ItemStack peekItemFromChest(ServerLevel level, BlockPos pos, ItemStack sample) {
        StorageInventory inv = StorageContainers.inventory(level, pos);
        if (inv == null) return ItemStack.EMPTY;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack s = inv.peek(i);
            if (!s.isEmpty() && likeSample(s, sample)) return s;
        }
        return ItemStack.EMPTY;
    }

    private ItemStack withdraw(ServerLevel level, BlockPos pos, int amount, Predicate<ItemStack> ok) {
        StorageInventory inv = StorageContainers.inventory(level, pos);
        if (inv == null || amount <= 0) return ItemStack.EMPTY;
        ItemStack got = ItemStack.EMPTY;
        for (int i = 0; i < inv.size() && got.getCount() < amount; i++) {
            ItemStack s = inv.peek(i);
            if (s.isEmpty() || !ok.test(s) || !mayUse(level, s)) continue;
            if (!got.isEmpty() && !ItemStack.isSameItemSameComponents(got, s)) continue;
            ItemStack part = inv.take(i, amount - got.getCount());
            if (got.isEmpty()) got = part; else got.grow(part.getCount());
        }
        return got;
    }

    public ItemStack withdrawItemFromChest(ServerLevel level, BlockPos pos, ItemStack sample, int amount) {
        return withdraw(level, pos, amount, s -> likeSample(s, sample));
    }

    /** A stack of the sample's goods: the same item, marked as the sample is, or not marked by any village but this room's. */
    private boolean likeSample(ItemStack s, ItemStack sample) {
        VillageTokenBinding mark = VillageTokenBinding.read(s);
        return ItemStack.isSameItemSameComponents(s, sample)
                || (s.is(sample.getItem()) && (mark == null || mark.townHallId().equals(getVillageId())));
    }

    public ItemStack withdrawItemsFromChest(ServerLevel level, BlockPos pos, ResourceType type, int amount, Predicate<Item> skip) {
        return withdraw(level, pos, amount, s -> type.matches(s) && (skip == null || !skip.test(s.getItem())));
    }

    /** Takes one matching stack from the chest nearest to the spot within the distance. */
    public ItemStack withdrawMatchingNear(ServerLevel level, BlockPos near, double maxDistSqr, Predicate<ItemStack> match) {
        List<BlockPos> chests = chests(level);
        chests.sort((a, b) -> Double.compare(a.distSqr(near), b.distSqr(near)));
        for (BlockPos p : chests) {
            if (p.distSqr(near) > maxDistSqr) break;
            ItemStack got = withdraw(level, p, 1, match);
            if (!got.isEmpty()) return got;
        }
        return ItemStack.EMPTY;
    }

    public int countMatching(ServerLevel level, Predicate<ItemStack> match) {
        int n = 0;
        for (StorageInventory inv : inventories(level, chests(level)))
            for (int i = 0; i < inv.size(); i++) if (match.test(inv.peek(i))) n += inv.peek(i).getCount();
        return n;
    }

    public Map<Item, Integer> countResourceByItem(ServerLevel level, ResourceType type, Predicate<Item> skip) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (StorageInventory inv : inventories(level, chests(level)))
            for (int i = 0; i < inv.size(); i++) {
                ItemStack s = inv.peek(i);
                if (type.matches(s) && (skip == null || !skip.test(s.getItem())) && mayUse(level, s))
                    out.merge(s.getItem(), s.getCount(), Integer::sum);
            }
        return out;
    }

    public boolean chestCanAccept(ServerLevel level, BlockPos pos, ItemStack s) {
        if (isLocked(level, pos)) return false;
        Set<Item> framed = frameFilter(level, pos);
        if (!framed.isEmpty() && !framed.contains(s.getItem())) return false;
        if (!DepositFilter.accepts(depositFilters(level, pos), depositKeptOut(level, pos), s)) return false;
        StorageInventory inv = StorageContainers.inventory(level, pos);
        return inv != null && inv.insert(s, true).getCount() < s.getCount();
    }

    /** Puts the stack into chests that accept it; returns what is left. */
    public ItemStack depositItems(ServerLevel level, ItemStack stack) {
        ItemStack left = stack.copy();
        for (BlockPos p : chests(level)) {
            if (left.isEmpty()) break;
            if (!chestCanAccept(level, p, left)) continue;
            left = StorageContainers.inventory(level, p).insert(left, false);
        }
        stack.setCount(left.getCount()); // what was stored is taken off the given stack, as callers expect
        return left;
    }
}
