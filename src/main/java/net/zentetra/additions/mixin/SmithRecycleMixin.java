/*
 * Narrows the list of recyclable items the blacksmith planner sees to those still held in a chest
 * it can reach. The redirect wraps the planner's call to Stock.recyclables(), so every recycling
 * pass gets the filtered list. Each item is matched to its storage building by door position, and
 * kept if any chest of that building holding the item is not marked unreachable at the current
 * game time. With the feature off, an empty list, or an error, the full list is returned.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.blacksmith.ForgeOrderBook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// The blacksmith only recycles items held in a storage chest it can currently reach.
@Mixin(targets = "com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity$Planner", remap = false)
abstract class SmithRecycleMixin {

    /**
     * The planner's context, giving the level, the village manager and the brain's
     * unreachable-chest record.
     */
    @Shadow(remap = false) @Final private Activity.Context ctx;

    /**
     * A redirect replaces the recyclables() call, so the original is called inside it to get the
     * full list first.
     */
    @Redirect(method = "recycling", remap = false,
            at = @At(value = "INVOKE", remap = false,
                target = "Lcom/alex/test/village/villagers/blacksmith/ForgeOrderBook$Stock;recyclables()Ljava/util/List;"))
    private List<ForgeOrderBook.Recyclable> zentetraAdditions$reachableOnly(ForgeOrderBook.Stock stock) {
        List<ForgeOrderBook.Recyclable> all = stock.recyclables();
        try {
            // An empty list has nothing to filter; returning it directly also skips the log line.
            if (!Config.on(Config.COOK_FIXES_ON) || all.isEmpty()) return all;
            FixLog.once("Blacksmith only recycles from reachable chests");
            // Read once so every chest is judged against the same game time.
            long now = ctx.level().getGameTime();
            List<ForgeOrderBook.Recyclable> ok = new ArrayList<>();
            for (ForgeOrderBook.Recyclable c : all) {
                // keep it if at least one chest holding it in its storage is not marked unreachable
                for (Building b : ctx.mgr().getBuildings()) {
                    // Only the first valid storage whose door matches the item's storageDoor is
                    // checked; an item with no such storage is dropped.
                    if (b instanceof StorageBuilding st && st.isValid() && c.storageDoor().equals(st.getDoorPos())) {
                        boolean reachable = false;
                        // A storage with no chest holding the item leaves reachable false, so the
                        // item is dropped.
                        for (BlockPos box : st.findChestsWithItem(ctx.level(), c.stack()))
                            if (!ctx.brain().isChestUnreachable(box, now)) { reachable = true; break; }
                        if (reachable) ok.add(c);
                        // Stops the building search after the matching storage, whether or not the
                        // item was kept.
                        break;
                    }
                }
            }
            // Kept items stay in their original order.
            return ok;
        } catch (RuntimeException | LinkageError e) {
            // Any items already collected in ok are thrown away; the caller gets the unfiltered
            // list.
            return all;    // reachability check failed - game as it was
        }
    }
}
