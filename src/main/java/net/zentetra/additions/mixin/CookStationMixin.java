/*
 * Runs at each return of CookActivity's static stationFor. It hands StationShare.choose every
 * matching station along with the one the cook picked, and uses StationShare's answer as the
 * returned station. Recipes that need a furnace draw from the positions of the given heat source;
 * the others draw from the kitchen's crafting tables.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.villagers.cook.VillageKitchens;
import com.alex.test.village.villagers.cook.behavior.CookActivity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.StationShare;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link StationShare} pick the station among the kitchen's heat sources or crafting tables,
 * starting from the one the cook chose.
 */
@Mixin(value = CookActivity.class, remap = false)
abstract class CookStationMixin {

    @Inject(method = "stationFor", at = @At("RETURN"), remap = false, require = 0, cancellable = true)
    private static void zentetraAdditions$share(Activity.Context ctx, VillageKitchens kitchen,
                                                 CookActivity.Recipe recipe, KitchenBuilding.HeatSource heat,
                                                 BlockPos current, CallbackInfoReturnable<BlockPos> cir) {
        try {
            BlockPos chosen = cir.getReturnValue();
            if (chosen == null) return;                 // no station found, leave it so
            List<BlockPos> options;
            if (recipe.needsFurnace()) {
                options = kitchen.getHeatPositions(heat);
            } else {
                options = kitchen.getCraftingTablePositions();
            }
            // The return value is set only after both the list lookup and choose succeed, so if
            // either throws, the cook's own pick stands.
            cir.setReturnValue(StationShare.choose(ctx, options, chosen));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
