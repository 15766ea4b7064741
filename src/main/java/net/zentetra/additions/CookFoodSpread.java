/*
 * Redirects a cook carrying cooked food. It totals the cooked, villager-edible stacks in the
 * inventory and asks FoodSpread for another Storage room instead of the one being headed to. The
 * new room is accepted only if some reachable chest there can take a sample stack. On a switch it
 * writes a diary line, reports the amount to FoodSpread.added and returns the new room; every
 * other path returns null and keeps the original target.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.tokens.VillageItemOwnership;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Sends a cook's cooked food to the Storage room that has the least of it. */
public final class CookFoodSpread {

    /** The room for the cooked food this cook is carrying, or null to keep the
     *  storage it was heading to. Only steps in when there's cooked food to carry
     *  and the other room has a reachable chest that takes it. */
    public static StorageBuilding roomFor(Activity.Context ctx, StorageBuilding heading) {
        if (heading == null) return null;
        NpcEntity npc = ctx.npc();
        ServerLevel level = ctx.level();
        ItemStack sample = ItemStack.EMPTY;
        int cooked = 0;
        for (ItemStack s : npc.getInventory().getSlots()) {
            if (s == null || s.isEmpty()) continue;
            // Stacks that aren't villager food, or that count as raw, are skipped, so they never
            // add to cooked or become the sample.
            if (VillageItemOwnership.villagerFood(s, npc) == null || RawFoodLast.isRaw(s, npc)) continue;
            cooked += s.getCount();
            // Only this first cooked stack is tested against the chests in the new room.
            if (sample.isEmpty()) sample = s;
        }
        if (cooked == 0) return null;
        FoodSpread.Room to = FoodSpread.instead(ctx.mgr(), level, heading);
        if (to == null) return null;
        long now = level.getGameTime();
        boolean fits = false;
        for (BlockPos pos : to.room().getFunctionalBlocks()) {
            if (!ctx.brain().isChestUnreachable(pos, now) && to.room().chestCanAccept(level, pos, sample))
                { fits = true; break; }
        }
        if (!fits) return null;
        // Food per villager at the storage the cook was heading to, for the diary.
        double here = 0;
        // here stays 0 if heading isn't among the listed rooms. A value of Double.MAX_VALUE is
        // printed as "has nobody".
        for (FoodSpread.Room r : FoodSpread.rooms(ctx.mgr(), level))
            if (r.room() == heading) here = r.each();
        CookFuel.diary(ctx, String.format(Locale.ROOT,
                "COOK taking %d cooked food to %s: its villagers have %.1f each, the nearest Storage's %s",
                cooked, FoodSpread.where(to.room()), to.each(),
                here == Double.MAX_VALUE ? "has nobody" : String.format(Locale.ROOT, "%.1f", here)));
        FoodSpread.added(ctx.mgr(), to.room(), cooked);
        FixLog.once("Cooks take cooked food to the Storage room that's shortest of it");
        return to.room();
    }

    private CookFoodSpread() {}
}
