/*
 * Brackets FarmerManager.requestJob. Before it runs, JobPriorities is told which farmer and
 * village are asking, and after it returns that mark is cleared. This lets JobPriorities code
 * reached while requestJob runs know who asked.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.JobPriorities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * feature-group: jobPriorities - marks which farmer is asking while FarmerManager.requestJob runs.
 */
@Mixin(value = com.alex.test.village.villagers.farmer.FarmerManager.class, remap = false)
abstract class FarmerPriorityMixin {

    /**
     * Runs at HEAD, before any job choice inside requestJob; unlike the other hooks it is not
     * wrapped in a try.
     */
    @Inject(method = "requestJob", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$asking(net.minecraft.server.level.ServerLevel level,
                                           com.alex.test.village.VillageManager mgr,
                                           com.alex.test.entity.NpcEntity npc, int confirmed,
                                           CallbackInfoReturnable<Object> cir) {
        // Must come before the choice calls inside requestJob so they see the asking farmer.
        JobPriorities.farmerAsking(npc, mgr);
    }

    /**
     * A RETURN injection runs only on a normal return; if requestJob throws, farmerDone is not
     * called here.
     */
    @Inject(method = "requestJob", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$done(net.minecraft.server.level.ServerLevel level,
                                         com.alex.test.village.VillageManager mgr,
                                         com.alex.test.entity.NpcEntity npc, int confirmed,
                                         CallbackInfoReturnable<Object> cir) {
        // Clears the mark set by farmerAsking, pairing each asking call with one done call.
        JobPriorities.farmerDone();
    }
}
