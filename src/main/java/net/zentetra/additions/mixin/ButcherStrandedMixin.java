/*
 * Before strandedAnimal runs, this fills the butcher's stranded-animal fields from ButcheryStrays
 * when they are empty, so the target method then goes after that animal as if it had found it
 * itself. ButcheryStrays.next receives the village manager, the level and a filter that accepts
 * only types that ButcherActivity.isCullable allows under the NPC's profession settings. The three
 * fields are set together, so the animal id, its ranch and the butchery always come from the same
 * result.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import java.util.UUID;

import net.zentetra.additions.ButcheryStrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sends the butcher after cullable animals waiting at a butchery, using the
 * same stranded-animal fields the butcher already follows.
 */
@Mixin(value = ButcherActivity.class, remap = false)
abstract class ButcherStrandedMixin {

    @Shadow(remap = false)
    private UUID strandedInside;

    @Shadow(remap = false)
    private RanchBuilding strandedRanch;

    @Shadow(remap = false)
    private ButcheryBuilding butchery;

    /**
     * This is a shadowed static lookup of the profession settings; the throwing body is never run,
     * because mixin binds calls to the target class's own method.
     */
    @Shadow(remap = false)
    private static ProfessionSettings settings(Activity.Context ctx) {
        throw new AssertionError();
    }

    /**
     * When no stranded animal is set, picks the next cullable one from
     * {@link ButcheryStrays#next}; when it finds nothing, nothing changes.
     */
    @Inject(method = "strandedAnimal", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$looseAnimals(
            Activity.Context ctx, CallbackInfoReturnable<?> cir) {
        // An animal the butcher is already after is kept, so this hook only fills an empty slot.
        if (this.strandedInside != null) {
            return;
        }
        try {
            // The settings are read once, before the lambda, so each candidate is tested against
            // the same settings.
            ProfessionSettings s = settings(ctx);
            ButcheryStrays.Waiting w = ButcheryStrays.next(ctx.mgr(), ctx.level(),
                    animal -> ButcherActivity.isCullable(s, animal.getType()));
            if (w == null) {
                return;
            }
            // All three fields are written only after a non-null result, so an exception from next
            // leaves every one of them as it was.
            this.strandedInside = w.animal();
            this.strandedRanch = w.ranch();
            this.butchery = w.butchery();
        } catch (RuntimeException | LinkageError ignoredEx) {
            // the original behaviour stands
        }
    }
}
