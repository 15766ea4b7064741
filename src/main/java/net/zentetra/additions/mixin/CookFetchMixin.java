/*
 * Replaces the Cook's search for a storage that holds an item whenever the Cook fixes are on. It
 * checks free, unreserved stock first, then walks the valid storages and their matching chests. It
 * picks the first chest that is not marked unreachable, has a matching stack, and has room for
 * that stack in the Cook's inventory. The result, even null, cancels the stock search. Only an
 * error lets the stock search run.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.cook.behavior.CookActivity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The Cook only picks a storage whose chest with the item is reachable and whose
 *  first matching stack fits in the Cook's inventory. */
@Mixin(value = CookActivity.class, remap = false)
abstract class CookFetchMixin {

    @Inject(method = "storageWithItem", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void zentetraAdditions$reachableOnly(Activity.Context ctx, Item item,
                                                         CallbackInfoReturnable<StorageBuilding> cir) {
        try {
            if (!Config.on(Config.COOK_FIXES_ON)) return;
            // Chests are matched against a sample stack for the item rather than the bare item.
            ItemStack sample = VillageItemOwnership.materialSample(item, ctx.mgr());
            // The current game time is passed to the brain's unreachable-chest check.
            long now = ctx.level().getGameTime();
            StockReserves reserves = StockReserves.get(ctx.level().getServer());
            // The count of the item left unreserved for the Cook's profession across the village.
            int unreserved = reserves.free(ctx.mgr(), ctx.level(), item, ctx.npc().getProfession());
            StorageBuilding found = null;
            // With nothing unreserved, found stays null, and the method reports no storage without
            // scanning chests.
            if (unreserved > 0) {
                for (Building b : ctx.mgr().getBuildings()) {
                    if (!(b instanceof StorageBuilding s) || !s.isValid()) continue;
                    for (BlockPos pos : s.findChestsWithItem(ctx.level(), sample)) {
                        if (ctx.brain().isChestUnreachable(pos, now)) continue;
                        ItemStack first = s.peekItemFromChest(ctx.level(), pos, sample);
                        if (first.isEmpty()) continue;
                        // A chest is usable only if the Cook can take at least part of its first
                        // matching stack.
                        if (ctx.npc().getInventory().capacityFor(first) <= 0) continue;
                        found = s;
                        break;
                    }
                    // Leaves the outer loop too, so the first match in building order wins.
                    if (found != null) break;
                }
            }
            FixLog.once("Cook only fetches from reachable chests");
            // Set even when found is null, so the stock search never runs while the fixes are on.
            cir.setReturnValue(found);
        } catch (RuntimeException | LinkageError hookFault) {
            // the stock search runs
        }
    }
}
