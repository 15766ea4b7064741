// Stand-in for Minecraft: Inventory (plain: 36 main slots, 4 armour, 1 off-hand, the selected hotbar slot; saved as a list
// of stacks).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /** Adds as much of the stack as fits (merging first, then empty slots); the stack shrinks by what went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack have = items.get(i);
            if (have.isEmpty() || !ItemStack.isSameItemSameComponents(have, stack)) continue;
            int n = Math.min(stack.getCount(), getMaxStackSize(have) - have.getCount());
            if (n > 0) { have.grow(n); stack.shrink(n); }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int n = Math.min(stack.getCount(), getMaxStackSize(stack));
            items.set(i, stack.copyWithCount(n));
            stack.shrink(n);
        }
        // True only when the whole stack fit; the game's add returns true once any part went in.
        return stack.isEmpty();
    }

    /** Puts the stack back into the inventory; what doesn't fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < INVENTORY_SIZE) return items;
        if (slot < INVENTORY_SIZE + 4) return armor;
        return offhand;
    }

    private int index(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < INVENTORY_SIZE + 4 ? slot - INVENTORY_SIZE : slot - INVENTORY_SIZE - 4;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : compartment(slot).get(index(slot));
    }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack have = getItem(slot);
        if (have.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = have.split(count);
        if (have.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack have = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return have;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < getContainerSize()) compartment(slot).set(index(slot), stack == null ? ItemStack.EMPTY : stack);
    }
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player p) { return p == player && player.isAlive(); }
    @Override public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    /** Adds each stack that isn't empty to the list, with its slot. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).isEmpty()) continue;
            CompoundTag tag = (CompoundTag) getItem(i).save(player.level().registryAccess());
            // Slot is the raw index 0 to 40 here; the game saves armour from 100 and the off-hand
            // at 150.
            tag.putByte("Slot", (byte) i);
            list.add(tag);
        }
        return list;
    }

    /** Empties the inventory, then puts each saved stack back in its slot. */
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // Reads those raw indices, so armour and off-hand saved by the game land in no slot
            // here.
            setItem(tag.getByte("Slot") & 255, ItemStack.parseOptional(player.level().registryAccess(), tag));
        }
    }
}
