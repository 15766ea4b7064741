/*
 * Three hooks into the butcher activity send herd data and cull decisions through ButcherHerd. The
 * herd map returned by herds is handed to ButcherHerd.filter. Every keepAdults count read by
 * findCull and stillCullable passes through ButcherHerd.keepUnderCap. The species check in
 * stillCullable gets a second chance through ButcherHerd.overCap, using the activity's ranch
 * field. Each hook catches runtime failures and linkage errors so that the target method's own
 * value is used when ButcherHerd cannot run, and the shared keepUnderCap helper makes both
 * keepAdults wrappers apply the same rule.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.zentetra.additions.ButcherHerd;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Butcher herd handling: the herds the butcher looks at are filtered through
 * {@link ButcherHerd}, the number of adults kept is capped, and an animal over
 * the cap counts as cullable.
 */
@Mixin(value = ButcherActivity.class, remap = false)
abstract class ButcherHerdMixin {

    /**
     * Shadows the activity's ranch so the instance-level stillCullable wrapper can pass it to
     * ButcherHerd.overCap; the static herds hook gets its ranch as a parameter instead.
     */
    @Shadow(remap = false)
    private RanchBuilding ranch;

    /** Lets {@link ButcherHerd} replace the herds the butcher works on. */
    @Inject(method = "herds", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$stuckHerds(
            Activity.Context ctx, RanchBuilding ranch, ProfessionSettings settings,
            CallbackInfoReturnable<Map<EntityType<?>, List<Animal>>> cir) {
        // Any RuntimeException or LinkageError from ButcherHerd leaves the herds map returned by
        // the target untouched.
        try {
            Map<EntityType<?>, List<Animal>> kept =
                    ButcherHerd.filter(ctx, ranch, settings, cir.getReturnValue());
            // This is a reference comparison: setReturnValue is called only when filter handed
            // back a different map object, so a filter that returns its input as-is leaves the
            // callback alone.
            if (kept != cir.getReturnValue()) {
                cir.setReturnValue(kept);
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // the original herds stand
        }
    }

    /** Caps the adults kept when the butcher picks an animal to cull. */
    @WrapOperation(
            method = "findCull",
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/villagers/butcher/behavior/ButcherActivity;keepAdults(Lcom/alex/test/village/villagers/settings/ProfessionSettings;)I", remap = false),
            remap = false,
            require = 0)
    private static int zentetraAdditions$keepUnderCapPick(
            ProfessionSettings settings, Operation<Integer> original) {
        // The handler is static to match the static findCull; with require = 0, loading goes on
        // without this wrap if findCull no longer calls keepAdults.
        return keepUnderCap(original.call(settings));
    }

    /** The same cap, when checking that the chosen animal is still cullable. */
    @WrapOperation(
            method = "stillCullable",
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/villagers/butcher/behavior/ButcherActivity;keepAdults(Lcom/alex/test/village/villagers/settings/ProfessionSettings;)I", remap = false),
            remap = false,
            require = 0)
    private int zentetraAdditions$keepUnderCapCheck(
            ProfessionSettings settings, Operation<Integer> original) {
        // This takes the same path as the findCull wrapper, so the count used when re-checking a
        // chosen animal matches the count used when picking it.
        return keepUnderCap(original.call(settings));
    }

    /** Falls back to the original count if the cap cannot be applied. */
    private static int keepUnderCap(int keep) {
        try {
            return ButcherHerd.keepUnderCap(keep);
        } catch (RuntimeException | LinkageError ignoredEx) {
            // Returning the unchanged count means a failure in ButcherHerd never changes how many
            // adults are kept.
            return keep;
        }
    }

    /** An animal of a species over its cap stays cullable even when the settings say otherwise. */
    @WrapOperation(
            method = "stillCullable",
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/villagers/butcher/behavior/ButcherActivity;isCullable(Lcom/alex/test/village/villagers/settings/ProfessionSettings;Lnet/minecraft/world/entity/EntityType;)Z", remap = false),
            remap = false,
            require = 0)
    private boolean zentetraAdditions$overCapCullable(
            ProfessionSettings settings, EntityType<?> type, Operation<Boolean> original,
            @Local(argsOnly = true) Activity.Context ctx) {
        // The settings' own answer is checked first, and ButcherHerd.overCap is consulted only for
        // species the settings do not mark cullable, so this wrap can only turn false into true.
        if (original.call(settings, type)) {
            return true;
        }
        try {
            // ctx is the target method's own argument, captured through @Local(argsOnly = true),
            // while this.ranch is the shadowed field.
            return ButcherHerd.overCap(ctx, this.ranch, type);
        } catch (RuntimeException | LinkageError ignoredEx) {
            // On failure the answer is false, which is what the wrapped isCullable had already
            // returned on reaching this point.
            return false;
        }
    }
}
