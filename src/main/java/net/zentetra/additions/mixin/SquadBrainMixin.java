/*
 * Runs at the head of every brain tick and decides whether a squad or stray controller takes that
 * tick, cancelling the regular tick when the controller's run returns true. Two flags on each
 * brain track the hand-over. The squadRunning flag marks that control has been taken, so the
 * running activity is stopped only once, on takeover. The yielded flag marks a tick handed back to
 * the regular brain, so the activity started then is stopped when control resumes. Both flags
 * reset as soon as neither controller claims the villager.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.DefenderSquads;
import net.zentetra.additions.StrayDefenders;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets DefenderSquads or StrayDefenders drive the brain of a defender they
 * control, in place of its regular activities.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class SquadBrainMixin {

    @Shadow(remap = false) @Final private VillagerModel model;
    @Shadow(remap = false) private Activity current;

    /**
     * True from the first controlled tick until a tick finds that neither controller claims this
     * villager.
     */
    @Unique private boolean zentetraAdditions$squadRunning;

    /**
     * Set when the squad logic let the regular brain tick run; the activity
     * started meanwhile is stopped once the squad logic takes over again.
     */
    @Unique private boolean zentetraAdditions$yielded;

    @Inject(method = "tick(Lcom/alex/test/village/VillageManager;Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$squad(VillageManager mgr, ServerLevel level, CallbackInfo ci) {
        try {
            if (model == null) return;
            boolean squad = DefenderSquads.controls(model.npcId);
            // Squad control wins. StrayDefenders is asked only when DefenderSquads does not
            // control the villager, so exactly one run is chosen below.
            boolean stray = !squad && StrayDefenders.controls(model.npcId);
            if (!squad && !stray) {
                zentetraAdditions$squadRunning = false;
                zentetraAdditions$yielded = false;
                return;
            }
            NpcEntity npc = model.puppet();
            // A missing or dead puppet leaves both flags as they are and lets the regular tick
            // run.
            if (npc == null || !npc.isAlive()) return;
            Activity.Context ctx = new Activity.Context((VillagerBrain) (Object) this, model, mgr, level, npc);

            // On takeover, stop whatever activity was running.
            if (!zentetraAdditions$squadRunning) {
                zentetraAdditions$squadRunning = true;
                if (current != null) {
                    // A failing stop is ignored, so the takeover still clears current.
                    try { current.stop(ctx); } catch (RuntimeException ignored) {}
                    current = null;
                }
            }
            if (squad ? DefenderSquads.run(ctx) : StrayDefenders.run(ctx)) {
                // An activity started while the regular tick ran is stopped too.
                if (zentetraAdditions$yielded) {
                    zentetraAdditions$yielded = false;
                    if (current != null) {
                        try { current.stop(ctx); } catch (RuntimeException ignored) {}
                        current = null;
                    }
                }
                // Cancelling skips the whole regular brain tick for this tick.
                ci.cancel();
            } else {
                // Nothing for the squad logic this tick; the regular brain runs.
                zentetraAdditions$yielded = true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Hands off; the regular tick carries on as before.
        }
    }
}
