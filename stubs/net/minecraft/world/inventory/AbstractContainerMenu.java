// Stand-in for Minecraft: AbstractContainerMenu (plain: slots over containers, a carried stack, clicks that move items).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }
    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    /**
     * A click on a slot: PICKUP picks up, puts down, merges or swaps with the carried stack
     * (button 1 takes or puts half / one); QUICK_MOVE shift-moves the slot's stack.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            return;
        }
        if (type != ClickType.PICKUP) return;
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (carried.isEmpty() || !slot.mayPlace(carried)) return;
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.split(n));
        } else if (carried.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            ItemStack taken = slot.remove(n);
            carried = taken;
            slot.onTake(player, taken);
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried) && slot.mayPlace(carried)) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
            if (n > 0) { inSlot.grow(n); carried.shrink(n); slot.setChanged(); }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack was = inSlot;
            slot.set(carried);
            carried = was;
            slot.onTake(player, was);
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /** Moves as much of the stack as fits into slots [start, end), merging first; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = s.getItem();
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize(there) - there.getCount());
                    if (n > 0) { there.grow(n); stack.shrink(n); s.setChanged(); moved = true; }
                } else if (pass == 1 && there.isEmpty() && s.mayPlace(stack)) {
                    s.set(stack.split(Math.min(stack.getCount(), s.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Called when a container behind the menu changed. */
    public void slotsChanged(Container container) {}
    /** Sends changed slots to the viewer; nothing is sent over a network here. */
    public void broadcastChanges() {}
    /** Sends every slot to the viewer; nothing is sent over a network here. */
    public void sendAllDataToRemote() {}
    /** Called when the menu closes. */
    public void removed(Player player) {}
}
