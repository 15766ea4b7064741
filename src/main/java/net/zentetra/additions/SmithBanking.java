/*
 * Moves a blacksmith's undamaged damageable items into village Storage after each fetch, apart
 * from the old-tool fetch. The deposit activity's per-slot keep counts decide how much of each
 * stack stays. Each surplus goes to VillageStock.putAsIs, the slot is reduced by what was actually
 * stored, and the stored amounts are written to the diary and the log.
 */
package net.zentetra.additions;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Blacksmiths bank their finished gear: whenever a fetch takes them to
 * Storage, any undamaged damageable items they carry, beyond what the deposit
 * activity keeps per slot, are stored on the way.
 */
public final class SmithBanking {

    private SmithBanking() {}

    /**
     * After a fetch returns: bank the blacksmith's undamaged finished gear to
     * Storage. No-op for other professions and for the old-tool fetch.
     *
     * @param what the fetch's id ("fetch_old_tool" is skipped)
     */
    public static void afterFetch(Activity.Context ctx, String what) {
        // Only blacksmiths bank their work.
        if (ctx == null || ctx.npc().getProfession() != Profession.BLACKSMITH) return;
        if ("fetch_old_tool".equals(what)) return;
        InventoryManager inv = ctx.npc().getInventory();
        int[] kept;
        // If the keep counts cannot be read, kept is null and every slot keeps 0, so each
        // qualifying stack is offered in full.
        try { kept = DepositActivity.keptPerSlot(ctx); } catch (RuntimeException | LinkageError e) { kept = null; }
        List<String> banked = new ArrayList<>();
        ItemStack[] slots = inv.getSlots();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            // Skips empty slots, items that cannot take damage, and any item that already carries
            // damage.
            if (s == null || s.isEmpty() || !s.isDamageableItem() || s.getDamageValue() > 0) continue;
            // Slots beyond the end of the keep array keep nothing.
            int keep = kept != null && i < kept.length ? kept[i] : 0;
            // Example: a stack of 3 with 1 kept offers 2.
            int n = s.getCount() - keep;
            if (n <= 0) continue;
            ItemStack out = s.copyWithCount(n);
            // stored as-is
            ItemStack left = VillageStock.putAsIs(ctx.level(), ctx.mgr(), out);
            // Whatever comes back was not stored. Example: 2 offered with 1 returned means 1
            // stored.
            int stored = n - left.getCount();
            // The first slot where nothing fits ends the whole pass; later slots are not tried.
            if (stored <= 0) break;          // storage full: stop
            // Only the stored count leaves the slot, so any leftover stays with the smith.
            inv.reduceSlot(i, stored);
            banked.add(stored + "x " + out.getHoverName().getString());
        }
        if (banked.isEmpty()) return;
        // A diary failure is swallowed; the log line below is still written.
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level())
                    + " SMITH left finished work in Storage while there: "
                    + String.join(", ", banked));
        } catch (RuntimeException | LinkageError e) { /* diary is cosmetic */ }
        Log.info("Blacksmith " + ctx.npc().getName().getString()
                + " left finished work in Storage while fetching: " + String.join(", ", banked));
    }
}
