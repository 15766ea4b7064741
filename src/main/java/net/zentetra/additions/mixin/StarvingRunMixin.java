/*
 * Intercepts VillagerBrain.tick at its head. While StarvingRun controls the villager's npc id, it
 * builds an activity context and passes the tick to StarvingRun.run, cancelling the brain's own
 * tick whenever that returns true. A per-brain flag records that the take-over has happened, so
 * stopping the current activity and waking the villager run only on the first controlled tick. The
 * flag is reset as soon as control ends, so a later take-over repeats them.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.StarvingRun;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands a villager's brain tick to StarvingRun while it controls that
 * villager, cancelling the brain's own tick when the run handles it.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class StarvingRunMixin {

    @Shadow(remap = false) @Final private VillagerModel model;
    @Shadow(remap = false) private Activity current;
    /**
     * Set on the first controlled tick and cleared on any tick where StarvingRun does not control
     * the villager. A missing or dead puppet leaves it unchanged.
     */
    @Unique private boolean zentetraAdditions$starvingRun;

    @Inject(method = "tick(Lcom/alex/test/village/VillageManager;Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$starving(VillageManager mgr, ServerLevel level, CallbackInfo ci) {
        try {
            if (model == null || !StarvingRun.controls(model.npcId)) {
                this.zentetraAdditions$starvingRun = false;
                return;
            }
            NpcEntity npc = model.puppet();
            // A missing or dead puppet skips StarvingRun entirely and lets the brain tick
            // normally, without touching the flag.
            if (npc == null || !npc.isAlive()) {
                return;
            }
            Activity.Context ctx = new Activity.Context((VillagerBrain) (Object) this, this.model, mgr, level, npc);
            if (!this.zentetraAdditions$starvingRun) {
                // On taking over: stop the brain's current activity and wake
                // a sleeping villager.
                this.zentetraAdditions$starvingRun = true;
                if (this.current != null) {
                    try {
                        this.current.stop(ctx);
                    } catch (RuntimeException ignored) {
                        // Best effort: the take-over goes ahead.
                    }
                    // Cleared even when stop threw, so current is always null after a take-over.
                    this.current = null;
                }
                try {
                    if (npc.isSleeping()) {
                        npc.stopSleeping();
                    }
                } catch (RuntimeException ignored) {
                    // Best effort.
                }
            }
            // When run returns false, the brain's normal tick still follows in the same tick.
            if (StarvingRun.run(ctx, this.model.npcId)) {
                ci.cancel();
            }
        } catch (RuntimeException | LinkageError e) {
            // The brain ticks as usual.
        }
    }
}
