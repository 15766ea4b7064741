/*
 * Pairs a HEAD hook and a RETURN hook on maybeLightCorridor. The first stores the miner's torch
 * count in a field on the instance. The second hands that count and the context to
 * SkillAbilities.maybeSaveTorch. The stored count is meaningful only between the two hooks of one
 * call.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;

import net.zentetra.additions.SkillAbilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Miners tree skill: torches can be saved while lighting corridors. The torch
 * count is taken before {@code maybeLightCorridor} and handed to
 * {@link SkillAbilities#maybeSaveTorch} afterwards.
 */
@Mixin(value = MinerActivity.class, remap = false)
abstract class MinerSkillsMixin {

    /** The miner's torch count before the corridor is lit. */
    @Unique private int zentetraAdditions$torches;

    /** Snapshot the torch count before the corridor is lit. */
    @Inject(method = "maybeLightCorridor", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$countTorches(Activity.Context ctx, CallbackInfo ci) {
        try {
            // A failed lookup stores 0 instead of keeping the previous call's count, so
            // maybeSaveTorch never gets a stale number.
            this.zentetraAdditions$torches = net.zentetra.additions.SkillAbilities.torches(ctx.npc());
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort snapshot only; mining torches proceed normally.
            zentetraAdditions$torches = 0;
        }
    }

    /** After lighting, may save a torch based on the earlier count. */
    @Inject(method = "maybeLightCorridor", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$saveTorch(Activity.Context ctx, CallbackInfo ci) {
        try {
            // Uses the count stored by this call's HEAD hook. It relies on that hook having run
            // for the same instance just before.
            net.zentetra.additions.SkillAbilities.maybeSaveTorch(ctx, zentetraAdditions$torches);
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort torch preservation only; mining cannot fail from it.
        }
    }
}
