/*
 * Intercepts the blacksmith's order lookup so a netherite ingot gets an order description from
 * NetheriteSmithing whenever that feature reports itself on. Every other item, and the ingot while
 * the feature is off, falls through to BlacksmithActivity's own lookup.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.zentetra.additions.NetheriteSmithing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the netherite ingot a forge order: while NetheriteSmithing is on,
 * BlacksmithActivity.orderInfo answers for it with NetheriteSmithing's own
 * OrderInfo.
 */
@Mixin(value = BlacksmithActivity.class, remap = false)
abstract class NetheriteOrderInfoMixin {

    @Inject(method = "orderInfo",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$netheriteOrderInfo(Item target, CallbackInfoReturnable<BlacksmithActivity.OrderInfo> cir) {
        try {
            // Reference comparison works because registered Items constants are single instances.
            // Setting the return value at HEAD cancels the target, so its body never runs for the
            // ingot; any runtime error or missing class leaves the target to answer as usual.
            if (target == Items.NETHERITE_INGOT && NetheriteSmithing.on()) {
                cir.setReturnValue(NetheriteSmithing.orderInfo());
            }
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
