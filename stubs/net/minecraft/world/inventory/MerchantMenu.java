// Stand-in for Minecraft: MerchantMenu (plain: payment slots 0 and 1, result slot 2, then the player's inventory).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

public class MerchantMenu extends AbstractContainerMenu {
    protected final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader) {
            @Override public void setChanged() { MerchantMenu.this.slotsChanged(this); }
        };
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(playerInventory.player, trader, tradeContainer, 2, 220, 37));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c + r * 9 + 9, 108 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c, 108 + c * 18, 142));
    }

    /** A payment slot changed: the result follows. */
    @Override public void slotsChanged(Container container) {
        if (container == tradeContainer && !updating) {
            updating = true;
            try { tradeContainer.updateSellItem(); } finally { updating = false; }
        }
    }
    private boolean updating;

    @Override public boolean stillValid(Player player) { return trader.getTradingPlayer() == player; }

    /** The result goes to the inventory (buying once); payment and inventory slots move between each other. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        if (index == 2) {
            moved = moveItemStackTo(stack, 3, slots.size(), true);
            if (moved) slot.onTake(player, before);
        } else if (index < 2) {
            moved = moveItemStackTo(stack, 3, slots.size(), false);
        } else {
            // Minecraft moves an inventory stack between the main inventory and the hotbar, not
            // into the payment slots as this stub does.
            moved = moveItemStackTo(stack, 0, 2, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return before;
    }

    /** Closing gives the payment back to the player and frees the merchant. */
    @Override public void removed(Player player) {
        // Minecraft drops the payment when the player is dead or disconnected; this stub always
        // puts it back in the inventory.
        trader.setTradingPlayer(null);
        for (int i = 0; i < 2; i++) {
            ItemStack s = tradeContainer.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }
}
