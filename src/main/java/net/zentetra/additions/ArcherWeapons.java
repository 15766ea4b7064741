/*
 * Chooses which ranged weapons an NPC may use. The crossbow is preferred when the NPC's ROW menu
 * row reads 1, and the bow otherwise. allowed narrows the choice to that preferred item only when
 * the NPC carries a usable one or village storage holds one. Otherwise it allows both bow and
 * crossbow.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.builder.project.BuildOrders;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArcherWeapons {

    private ArcherWeapons() {}

    public static final String ROW = "additions.archer_weapon";

    public static boolean on() {
        return Config.on(Config.ARCHER_CROSSBOWS);
    }

    public static boolean isCrossbow(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.CROSSBOW);
    }

    /**
     * Any other row value, or any failure reading it, including linkage errors, gives the bow.
     */
    public static Item preferred(NpcEntity npc) {
        try {
            return MenuExpanderBridge.rowInt(npc, ROW, 0) == 1
                    ? Items.CROSSBOW : Items.BOW;
        } catch (RuntimeException | LinkageError e) {
            return Items.BOW;
        }
    }

    // Usable slot holding the item with the most durability left, or -1
    public static int slotOf(InventoryManager inv, Item item) {
        int best = -1;
        int bestLeft = -1;
        // Only slots 0 to 26 are searched.
        for (int i = 0; i < 27; i++) {
            ItemStack s = inv.getSlot(i);
            if (!s.isEmpty() && s.is(item) && inv.mayUse(s)) {
                int left = s.getMaxDamage() - s.getDamageValue();
                // Items with 1 durability point or less left are skipped. On a tie the lower slot
                // wins, because the test is strictly greater.
                if (left > 1 && left > bestLeft) { bestLeft = left; best = i; }
            }
        }
        return best;
    }

    public static Set<Item> allowed(
            NpcEntity npc, VillageManager mgr, ServerLevel level) {
        Item want = preferred(npc);
        if (has(npc, mgr, level, want)) {
            return Set.of(want);
        }
        return Set.of(Items.BOW, Items.CROSSBOW);
    }

    private static boolean has(NpcEntity npc, VillageManager mgr,
                               ServerLevel level, Item item) {
        // The inventory is checked first, then village storage. A failure while querying storage
        // counts as not stored.
        if (npc.getInventory() != null && slotOf(npc.getInventory(), item) >= 0) return true;
        try {
            return BuildOrders.stored(mgr, level, item) > 0;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

}
