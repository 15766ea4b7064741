// Stand-in for the host villages mod: InventoryManager, a villager's pack of slots (plain array of stacks).
package com.alex.test.entity.inventory;

import com.alex.test.village.tokens.ItemFrameTokenRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class InventoryManager {
    private final ItemStack[] slots;

    public InventoryManager(int size) {
        slots = new ItemStack[size];
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int size() { return slots.length; }

    /** The live slot array. */
    public ItemStack[] getSlots() { return slots; }

    public ItemStack getSlot(int i) { return slots[i]; }

    public void setSlot(int i, ItemStack s) { slots[i] = s == null ? ItemStack.EMPTY : s; }

    /** Takes n items off a slot. */
    public void reduceSlot(int i, int n) {
        ItemStack s = slots[i];
        s.shrink(n);
        if (s.isEmpty()) slots[i] = ItemStack.EMPTY;
    }

    /** How many of the item the slots hold. */
    public int count(Item item) {
        int n = 0;
        for (ItemStack s : slots) if (!s.isEmpty() && s.is(item)) n += s.getCount();
        return n;
    }

    /** Takes up to n of the item, slot by slot. */
    public void take(Item item, int n) {
        for (int i = 0; i < slots.length && n > 0; i++) {
            if (slots[i].isEmpty() || !slots[i].is(item)) continue;
            int k = Math.min(n, slots[i].getCount());
            reduceSlot(i, k);
            n -= k;
        }
    }

    /** A villager may use anything but a village token. */
    public boolean mayUse(ItemStack s) { return !s.isEmpty() && !ItemFrameTokenRegistry.isToken(s); }

    /** How many of this stack would fit. */
    public int capacityFor(ItemStack s) {
        int room = 0;
        for (ItemStack in : slots) {
            if (in.isEmpty()) room += s.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(in, s)) room += Math.max(0, in.getMaxStackSize() - in.getCount());
        }
        return room;
    }

    /** Adds the whole stack, or nothing; true when it went in. */
    public boolean addItem(ItemStack s) {
        if (s.isEmpty()) return true;
        if (capacityFor(s) < s.getCount()) return false;
        int left = s.getCount();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack in = slots[i];
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, s)) {
                int n = Math.min(left, in.getMaxStackSize() - in.getCount());
                if (n > 0) { in.grow(n); left -= n; }
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i].isEmpty()) {
                int n = Math.min(left, s.getMaxStackSize());
                slots[i] = s.copyWithCount(n);
                left -= n;
            }
        }
        return true;
    }
}
