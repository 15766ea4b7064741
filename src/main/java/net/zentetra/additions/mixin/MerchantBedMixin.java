/*
 * When a traveler camp is upset over a bed being taken, this reports the event to MerchantRepHooks
 * with the camp's village and the player, but only for merchant bookings. The hook runs at the
 * start of upsetOverBed and never cancels it. Any error from the hook is swallowed.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.visitors.TravelerCamp;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.zentetra.additions.MerchantRepHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TravelerCamp.class, remap = false)
abstract class MerchantBedMixin {

    @Shadow(remap = false) @Final private VillageManager village;

    // The booking's type is not referenced here, so merchant bookings are recognised by their string form.
    @Inject(method = "upsetOverBed", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$bedTaken(ServerLevel level, Player player, @Coerce Object booking, CallbackInfo ci) {
        try {
            // A null booking, or one whose text lacks merchant=true, is ignored, so other
            // visitors' bookings never reach the reputation hook.
            if (booking == null || !booking.toString().contains("merchant=true")) return;
            // A player that is not a server player is passed as null.
            MerchantRepHooks.bedTaken(village, player instanceof ServerPlayer p ? p : null);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
