/*
 * Sits at the start of the door handler's open and close calls. Every open or close request is
 * reported to DoorCalm, and DoorCalm can cancel a close before it runs. Both hooks swallow runtime
 * and linkage errors, so a failure in DoorCalm leaves the base door behaviour unchanged.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.DoorCalm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * calmer doors: every open/close request is reported to DoorCalm, and a close is cancelled
 * whenever DoorCalm decides to put it off. both hooks are optional and guarded.
 */
@Mixin(value = com.alex.test.village.RouteDoorHandler.class, remap = false)
abstract class DoorCalmMixin {

    /**
     * Runs at HEAD of setOpen and cannot cancel it: DoorCalm only hears the level, door anchor,
     * wanted state and npc, and the door is then set as usual.
     */
    @Inject(method = "setOpen", at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$wanted(net.minecraft.server.level.ServerLevel level,
                                                  net.minecraft.core.BlockPos anchor, boolean open,
                                                  net.minecraft.world.entity.PathfinderMob npc,
                                                  CallbackInfo ci) {
        try {
            DoorCalm.set(level, anchor, open, npc);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Cancellable: when DoorCalm.putOff returns true, closeDoor returns at once and the door stays
     * as it was.
     */
    @Inject(method = "closeDoor", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$putOff(net.minecraft.server.level.ServerLevel level,
                                                  net.minecraft.core.BlockPos anchor,
                                                  net.minecraft.world.entity.PathfinderMob npc,
                                                  CallbackInfo ci) {
        try {
            // If putOff throws, the error is swallowed before ci.cancel is reached, so the close
            // goes ahead.
            if (DoorCalm.putOff(level, anchor, npc)) ci.cancel();
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
