// Stand-in for the host villages mod: StorageInventory, the slots of one storage container.
package com.alex.test.village.building;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface StorageInventory {
    int size();
    /** The stack in a slot, not to be changed. */
    ItemStack peek(int slot);
    /** Takes up to n items from a slot. */
    ItemStack take(int slot, int n);
    /** Puts the stack in; returns what did not fit. With simulate nothing changes. */
    ItemStack insert(ItemStack stack, boolean simulate);
    /** Identifies the inventory (a double chest's halves share one). */
    Object key();

    /** A plain container's slots. */
    record OfContainer(Container container) implements StorageInventory {
        public int size() { return container.getContainerSize(); }
        public ItemStack peek(int slot) { return container.getItem(slot); }

        public ItemStack take(int slot, int n) {
            ItemStack in = container.getItem(slot);
            int k = Math.min(n, in.getCount());
            if (k <= 0) return ItemStack.EMPTY;
            ItemStack got = in.copyWithCount(k);
            in.shrink(k);
            if (in.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
            container.setChanged();
            return got;
        }

        public ItemStack insert(ItemStack stack, boolean simulate) {
            ItemStack left = stack.copy();
            for (int i = 0; i < size() && !left.isEmpty(); i++) {
                ItemStack in = container.getItem(i);
                if (in.isEmpty()) {
                    int n = Math.min(left.getCount(), left.getMaxStackSize());
                    if (!simulate) container.setItem(i, left.copyWithCount(n));
                    left.shrink(n);
                } else if (ItemStack.isSameItemSameComponents(in, left)) {
                    int n = Math.min(left.getCount(), in.getMaxStackSize() - in.getCount());
                    if (n <= 0) continue;
                    if (!simulate) in.grow(n);
                    left.shrink(n);
                }
            }
            if (!simulate) container.setChanged();
            return left;
        }

        public Object key() { return container; }
    }
}
