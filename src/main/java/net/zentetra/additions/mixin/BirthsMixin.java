/*
 * Four hooks route breeding decisions through Births, all keyed by the shadowed village. The int
 * 64 in tryBreedAt is replaced by Births.cap. Each newborn passes through on its way into
 * bindVillager. Every return from tryBreedAt settles the village and reports the attempt.
 * countHouseBeds is answered by Births when it gives a count. require = 0 lets a missing target
 * skip a hook instead of failing to load.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.breeding.BreedingManager;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.Births;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Births: the population cap and the bed count come from {@link Births}, and
 * newborns and each breeding attempt are handed to it as well.
 */
@Mixin(value = BreedingManager.class, remap = false)
abstract class BirthsMixin {

    @Shadow @Final private VillageManager village;

    @Shadow private long lastAttemptGameTime;

    /** Replaces the core's population cap of {@code 64}. */
    @ModifyConstant(method = "tryBreedAt", constant = @Constant(intValue = 64), remap = false, require = 0)
    private int zentetraAdditions$populationCap(int original) {
        // Receives 64 as original so Births can fall back to it. With no ordinal given, every int
        // 64 in tryBreedAt passes through here.
        return Births.cap(village, original);
    }

    /** Hands the newborn to {@link Births} as it is bound to the village. */
    @ModifyArg(
            method = "tryBreedAt",
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/VillageManager;bindVillager(Lcom/alex/test/entity/NpcEntity;)V"),
            remap = false,
            require = 0)
    private NpcEntity zentetraAdditions$baby(NpcEntity baby) {
        try {
            Births.born(baby);
        } catch (RuntimeException | LinkageError ignored) {
            // must never block the birth
        }
        // The same entity goes on to bindVillager, so the baby is still bound even when
        // Births.born fails.
        return baby;
    }

    /** After each breeding attempt: settle the village and record the outcome. */
    @Inject(method = "tryBreedAt", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$settle(ServerLevel level, long gameTime, boolean skipObserves,
                                           CallbackInfoReturnable<Boolean> cir) {
        try {
            Births.settle(village);
        } catch (RuntimeException | LinkageError ignored) {
            // additive -- must never break the breeding tick
        }
        // A separate try lets the attempt be recorded even when settle fails. lastAttemptGameTime
        // is read after tryBreedAt has run, along with its boolean result.
        try {
            Births.checked(village, level, gameTime, lastAttemptGameTime, skipObserves,
                    cir.getReturnValueZ());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Uses the bed count from {@link Births} when it has one, otherwise the
     * vanilla count.
     */
    @Inject(method = "countHouseBeds", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$everyBed(CallbackInfoReturnable<Integer> cir) {
        // A null count leaves the call uncancelled, so the core count runs.
        Integer beds = Births.bedsForBirths(village);
        if (beds != null) {
            cir.setReturnValue(beds);
        }
    }
}
