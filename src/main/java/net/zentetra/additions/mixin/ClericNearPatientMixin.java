/*
 * Wraps the needsHealing check inside the Cleric's patient selection and can only turn a true
 * answer into false. The filter runs in three stages. First, a scratched, distant, unburning,
 * healthy patient is dropped at night or during a village alarm. Next, ClericSquadReach gets a
 * veto. Last, a patient who is far away or barely hurt is left to whichever Cleric stands nearest.
 * Any error inside the filter keeps the stock answer.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.cleric.behavior.ClericCare;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.ClericSquadReach;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Narrows which patients a Cleric picks: nearly healthy, far patients are skipped at
 *  night or during an alarm, and far or barely hurt patients go to the closest Cleric. */
@Mixin(value = ClericCare.class, remap = false)
abstract class ClericNearPatientMixin {

    /** Distance in blocks beyond which only the closest Cleric goes. */
    @Unique private static final double REACH = 64.0;
    /** Missing health below this counts as barely hurt. */
    @Unique private static final double HURT = 1.0;
    /** Health fraction at or above which a patient only has a scratch. */
    @Unique private static final double SCRATCH = 0.9;
    @Unique private static final double SCRATCH_REACH = 16.0;

    /** require = 0: if the target signature changes, this wrap is skipped instead of failing. */
    @WrapOperation(method = "pickPatient(Lcom/alex/test/village/brain/Activity$Context;"
            + "Lcom/alex/test/village/villagers/settings/ProfessionSettings;IZZ)"
            + "Lnet/minecraft/world/entity/LivingEntity;",
            remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/cleric/behavior/ClericCare;"
                            + "needsHealing(Lcom/alex/test/village/brain/Activity$Context;"
                            + "Lnet/minecraft/world/entity/LivingEntity;II)Z"))
    private static boolean zentetraAdditions$nearAndHurt(Activity.Context ctx, LivingEntity who,
                                                          int startAt, int level,
                                                          Operation<Boolean> original) {
        // The stock check always runs first. A patient it rejects is never brought back in.
        boolean needs = original.call(ctx, who, startAt, level);
        if (!needs) return false;
        try {
            // With squads switched off, the stock answer stands.
            if (!Config.on(Config.SQUADS_ON)) return true;
            NpcEntity cleric = ctx.npc();
            // Example: max health 20 and health 18 gives 18 >= 18, which counts as a scratch; the
            // patient must be more than 16 blocks away. Fire or any harmful effect keeps them
            // eligible.
            if (who.getHealth() >= who.getMaxHealth() * SCRATCH
                    && cleric.distanceToSqr(who) > SCRATCH_REACH * SCRATCH_REACH
                    && !who.isOnFire()
                    && !zentetraAdditions$ill(who)
                    && (ctx.level().isNight()
                        || GuardAlertSystem.isVillageAlarmed(ctx.mgr(), ctx.level()))) return false;
            // The false flag marks the selection call. The healing tick calls the same gate with
            // true.
            if (!ClericSquadReach.allows(ctx, cleric, who, false)) return false;
            boolean far = cleric.distanceToSqr(who) > REACH * REACH;
            // Example: max 20, health 19.5 leaves 0.5 missing, which is below 1 and so barely
            // hurt.
            boolean barely = who.getMaxHealth() - who.getHealth() < HURT;
            // A near patient who is clearly hurt is accepted without scanning the other Clerics.
            if (!far && !barely) return true;
            return zentetraAdditions$closestCleric(ctx, cleric, who);
        } catch (RuntimeException | LinkageError hookFault) {
            // On an error, the stock answer is kept, and it is true at this point.
            return true;
        }
    }

    /** Whether any harmful effect is active on the patient. */
    @Unique
    private static boolean zentetraAdditions$ill(LivingEntity who) {
        // Goes through each active effect's registered type and asks for its category.
        for (MobEffectInstance effect : who.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return true;
        }
        return false;
    }

    /** True unless another living Cleric in the same level is closer to the patient. */
    @Unique
    private static boolean zentetraAdditions$closestCleric(Activity.Context ctx, NpcEntity cleric,
                                                            LivingEntity who) {
        // Squared distances are compared throughout, which keeps the same order as real distances
        // without a square root.
        double mine = cleric.distanceToSqr(who);
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity other = m.puppet();
            // Skips villagers with no loaded entity, the Cleric itself, the patient, and dead
            // entities.
            if (other == null || other == cleric || other == who || !other.isAlive()) continue;
            if (other.getProfession() != Profession.CLERIC || other.level() != cleric.level()) continue;
            // Strictly closer only. Two Clerics at equal distance both keep the patient.
            if (other.distanceToSqr(who) < mine) return false;
        }
        return true;
    }
}
