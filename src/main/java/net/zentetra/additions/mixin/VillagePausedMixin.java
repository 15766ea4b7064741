/*
 * Notifies VillageDelete when markVillageInactive pauses a village for a missing town hall. The
 * hook sits right after the pauseForMissingTownHall call, so the village is already paused when
 * VillageDelete.paused runs.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManagerRegistry;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.VillageDelete;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link VillageDelete} when a village is paused for a missing town hall.
 */
@Mixin(value = VillageManagerRegistry.class, remap = false)
abstract class VillagePausedMixin {

    /**
     * Shift AFTER places the hook after the pause call; if markVillageInactive returns before that
     * call, nothing is sent.
     */
    @Inject(method = "markVillageInactive", remap = false, at = @At(
            value = "INVOKE",
            target = "Lcom/alex/test/village/VillageManager;pauseForMissingTownHall()V",
            shift = At.Shift.AFTER))
    private void zentetraAdditions$paused(ServerLevel level, UUID village, Component why,
            CallbackInfo ci) {
        //  Only a pause that comes with a reason is passed on.
        try {
            if (why != null) VillageDelete.paused(level, village);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
