// Stand-in for Minecraft: HorseInventoryMenu (plain: the animal's slots, its saddle first and then its pack, then the
// player's 27 + 9 inventory slots).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HorseInventoryMenu extends AbstractContainerMenu {
    private final Container horseContainer;
    private final AbstractHorse horse;

    public HorseInventoryMenu(int containerId, Inventory playerInventory, Container horseContainer, AbstractHorse horse) {
        super(null, containerId);
        this.horseContainer = horseContainer;
        this.horse = horse;
        for (int i = 0; i < horseContainer.getContainerSize(); i++) addSlot(new Slot(horseContainer, i, 8 + i % 5 * 18, 18 + i / 5 * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c, 8 + c * 18, 142));
        horseContainer.startOpen(playerInventory.player);
    }

    /** While the animal lives within 8 blocks. */
    @Override public boolean stillValid(Player player) { return horse.isAlive() && horse.distanceToSqr(player) <= 64 && horseContainer.stillValid(player); }

    /** The animal's slots go to the inventory (last slots first), inventory slots into its pack (not the saddle slot). */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int own = horseContainer.getContainerSize();
        boolean moved = index < own ? moveItemStackTo(stack, own, slots.size(), true) : moveItemStackTo(stack, 1, own, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return before;
    }

    @Override public void removed(Player player) { horseContainer.stopOpen(player); }
}
