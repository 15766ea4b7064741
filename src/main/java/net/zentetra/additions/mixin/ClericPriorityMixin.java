/*
 * Adds a fixed bonus to the Cleric's patient score for defender NPCs while squads are enabled. It
 * works at the score method's return, so it raises whatever the stock scoring produced. It leaves
 * other patients and the disabled case alone.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.cleric.behavior.ClericCare;
import com.alex.test.village.villagers.core.Profession;

import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Raises the Cleric's patient score for defenders while squads are enabled. */
@Mixin(value = ClericCare.class, remap = false)
abstract class ClericPriorityMixin {

    /** require = 0: if the target changes, this injector is skipped instead of failing. */
    @Inject(method = "score", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void zentetraAdditions$priority(NpcEntity cleric, LivingEntity patient,
                                                    boolean fight,
                                                    CallbackInfoReturnable<Double> cir) {
        try {
            // The bonus needs the squads switch.
            if (!Config.on(Config.SQUADS_ON)) return;
            // Patients that are not NPCs, such as players, keep their stock score.
            if (!(patient instanceof NpcEntity n)) return;
            Profession p = n.getProfession();
            // Example: a stock score of 4.5 becomes 14.5 for a defender. A null profession gets no
            // bonus.
            if (p != null && p.isDefender()) cir.setReturnValue(cir.getReturnValue() + 10.0);
        } catch (RuntimeException | LinkageError hookFault) {
            // keep the stock score
        }
    }
}
