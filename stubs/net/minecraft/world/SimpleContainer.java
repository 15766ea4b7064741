// Stand-in for Minecraft: SimpleContainer (plain: a list of item stacks).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) { items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY)); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slotOf(items, slot); }
    @Override public ItemStack removeItem(int slot, int count) { return removeFromSlot(this, items, slot, count); }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize(stack)) stack.setCount(getMaxStackSize(stack));
        setChanged();
    }
    /**
     * Does nothing here; Minecraft's SimpleContainer notifies its listeners, which this stub
     * cannot hold.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { Collections.fill(items, ItemStack.EMPTY); setChanged(); }

    /** A slot of a list of stacks, EMPTY out of range; shared with BaseContainerBlockEntity. */
    public static ItemStack slotOf(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    /** Takes up to count items out of a container's slot held in items; shared with BaseContainerBlockEntity. */
    public static ItemStack removeFromSlot(Container c, List<ItemStack> items, int slot, int count) {
        ItemStack s = c.getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        c.setChanged();
        return out;
    }

    @Override public String toString() { return items.toString(); }
}
