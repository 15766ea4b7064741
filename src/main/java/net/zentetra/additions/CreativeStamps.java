/*
 * Undoes village binding on items taken from the creative menu. The caller passes the client's
 * stack to wasStamped before the slot change, then hands that result to afterCreativeSlot.
 * afterCreativeSlot re-reads the slot and swaps a bound item for VillageStamps' plain form, unless
 * the item's registry namespace is zentetra.
 */
package net.zentetra.additions;

import com.alex.test.village.tokens.VillageTokenBinding;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Items placed into the player's inventory from the creative menu that come out
 *  village-bound, when they weren't sent that way, are replaced by their plain form. */
public final class CreativeStamps {

    /** Whether the stack sent by the client was already bound. If the check fails it
     *  counts as bound, so the slot is left alone. */
    public static boolean wasStamped(ItemStack sent) {
        try { return !sent.isEmpty() && VillageTokenBinding.isBound(sent); }
        catch (RuntimeException | LinkageError e) { return true; }
    }

    /** After a creative slot change: replaces a newly bound item in an inventory slot
     *  with its plain form. */
    public static void afterCreativeSlot(ServerPlayer p, int slotNum, boolean wasStamped) {
        // Stacks that were already bound when sent are left alone, and so are slot numbers outside
        // 1 to 45.
        if (wasStamped || slotNum < 1 || slotNum > 45) return;
        if (!Config.on(Config.CREATIVE_PLAIN)) return;
        try {
            Slot slot = p.inventoryMenu.getSlot(slotNum);
            ItemStack s = slot.getItem();
            if (s.isEmpty() || !VillageTokenBinding.isBound(s)) return;
            // ZenteTra's own items keep their binding.
            if ("zentetra".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())) return;
            slot.set(VillageStamps.plain(s));
            // Sends the changed slot to the client so its view matches the server.
            p.inventoryMenu.broadcastChanges();
        } catch (RuntimeException | LinkageError e) {
            // Leave the item as it is.
        }
    }

    private CreativeStamps() {}
}
