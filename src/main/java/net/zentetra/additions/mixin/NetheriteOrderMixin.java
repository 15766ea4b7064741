/*
 * Adds the netherite ingot to StockReserves' forge items while NetheriteSmithing is on. It patches
 * both the single-item test and the full list at their return points, so the two answers agree.
 * Both hooks read the target's own result first and only add to it, never remove.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.economy.StockReserves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.zentetra.additions.NetheriteSmithing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts the netherite ingot as a forge item in StockReserves while
 * NetheriteSmithing is on: isForgeItem answers true for it and forgeItems
 * lists it.
 */
@Mixin(value = StockReserves.class, remap = false)
abstract class NetheriteOrderMixin {

    @Inject(method = "isForgeItem",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$netheriteForgeItem(Item item, CallbackInfoReturnable<Boolean> cir) {
        // original wins; otherwise a netherite ingot is a forge item once enabled
        try {
            // getReturnValueZ reads the primitive boolean result. A true answer is left untouched,
            // so only a false given for the ingot is flipped.
            if (!cir.getReturnValueZ() && item == Items.NETHERITE_INGOT && NetheriteSmithing.on()) {
                cir.setReturnValue(true);
            }
        } catch (RuntimeException | LinkageError ignored) { }
    }

    @Inject(method = "forgeItems",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$netheriteForgeItems(CallbackInfoReturnable<List<Item>> cir) {
        // add the netherite ingot to the returned list unless it is already there
        try {
            // Skipping when the list already holds the ingot keeps it from appearing twice if the
            // target method lists it itself.
            if (!NetheriteSmithing.on() || cir.getReturnValue().contains(Items.NETHERITE_INGOT)) return;
            // Copying into a new ArrayList means the list the target returned is never changed in
            // place. The caller receives the copy, with the ingot appended last.
            List<Item> all = new ArrayList<>(cir.getReturnValue());
            all.add(Items.NETHERITE_INGOT);
            cir.setReturnValue(all);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
