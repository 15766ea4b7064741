// Stand-in for the host villages mod: AxeUtils (wears the lumberjack's axe per log).
package com.alex.test.village.villagers.lumberjack;

import com.alex.test.entity.inventory.InventoryManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class AxeUtils {
    private AxeUtils() {}

    /** One point of wear on the axe in this slot (worn out, it breaks); true when the axe took wear. */
    public static boolean damageAxeForLog(ServerLevel level, InventoryManager inv, int slot) {
        ItemStack axe = inv.getSlot(slot);
        if (axe == null || axe.isEmpty() || !axe.isDamageableItem()) return false;
        axe.setDamageValue(axe.getDamageValue() + 1);
        if (axe.getDamageValue() >= axe.getMaxDamage()) inv.setSlot(slot, ItemStack.EMPTY);
        return true;
    }
}
