// Stand-in for the host villages mod: ArcherBowUtils (bows, arrows and the archer's settings).
package com.alex.test.village.villagers.archer;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchemaRegistry;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArcherBowUtils {
    private ArcherBowUtils() {}

    public static boolean isBow(ItemStack stack) { return stack != null && stack.is(Items.BOW); }

    public static boolean isArrow(ItemStack stack) { return stack != null && stack.is(Items.ARROW); }

    public static boolean hasBow(InventoryManager inv) {
        for (ItemStack s : inv.getSlots()) if (isBow(s)) return true;
        return false;
    }

    public static int countArrows(InventoryManager inv) {
        int n = 0;
        for (ItemStack s : inv.getSlots()) if (isArrow(s)) n += s.getCount();
        return n;
    }

    /** Arrows an archer carries: one stack. */
    public static int quiverSize(NpcEntity npc) { return 64; }

    /** The inventory slot of the archer's bow, or -1; the archer takes it in hand (the hand holds the pack's bow). */
    public static int equipBow(NpcEntity npc) {
        ItemStack[] slots = npc.getInventory().getSlots();
        for (int i = 0; i < slots.length; i++)
            if (isBow(slots[i])) { npc.setItemSlot(EquipmentSlot.MAINHAND, slots[i]); return i; }
        return -1;
    }

    /** One of the archer's own settings rows (false when the archer schema has no such row). */
    public static boolean setting(NpcEntity npc, String id) {
        return SettingsSchemaRegistry.forProfession(Profession.ARCHER)
                .filter(s -> s.findRow(id).isPresent())
                .map(s -> ProfessionSettings.of(npc, s).getBool(id)).orElse(false);
    }
}
