// Stand-in for the host villages mod: ClericCare (who a cleric tends: patients, the hungry and the sad; plain checks).
package com.alex.test.village.villagers.cleric.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import net.minecraft.world.entity.LivingEntity;

public final class ClericCare {
    private ClericCare() {}

    /** Hurt below {@code startAt} percent of its health, or hurt at all from skill level 10 on. */
    static boolean needsHealing(Activity.Context ctx, LivingEntity who, int startAt, int level) {
        if (who == null || !who.isAlive() || who.getHealth() >= who.getMaxHealth()) return false;
        return level >= 10 || who.getHealth() * 100F < who.getMaxHealth() * startAt;
    }

    /** How urgent a patient is for this cleric: the share of health missing, less for distance. */
    static double score(NpcEntity cleric, LivingEntity patient, boolean fight) {
        double missing = 1.0 - patient.getHealth() / Math.max(1F, patient.getMaxHealth());
        return missing * (fight ? 20.0 : 10.0) - Math.sqrt(cleric.distanceToSqr(patient)) / 16.0;
    }

    /** The village's villager (or, with {@code players}, a nearby player) most in need of healing, or null. */
    static LivingEntity pickPatient(Activity.Context ctx, ProfessionSettings settings, int level, boolean fight,
                                    boolean players) {
        int startAt = settings.getInt("heal_below");
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity who = m.puppet();
            if (who == null || !needsHealing(ctx, who, startAt, level)) continue;
            double s = score(ctx.npc(), who, fight);
            if (s > bestScore) { best = who; bestScore = s; }
        }
        if (players) {
            for (LivingEntity p : ctx.level().players()) {
                if (p.distanceToSqr(ctx.npc()) > 1024.0 || !needsHealing(ctx, p, startAt, level)) continue;
                double s = score(ctx.npc(), p, fight);
                if (s > bestScore) { best = p; bestScore = s; }
            }
        }
        return best;
    }

    /** A villager that is carrying no food, or null ({@code critical}: only the critically hungry). */
    static NpcEntity pickFoodRecipient(Activity.Context ctx, boolean critical) {
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity who = m.puppet();
            VillagerBrain brain = m.brain();
            if (who == null || who == ctx.npc() || !who.isAlive() || brain == null) continue;
            Activity.Context other = new Activity.Context(brain, m, ctx.mgr(), ctx.level(), who);
            if (VillagerBrain.carriedFoodCount(other) > 0) continue;
            if (critical && !brain.needs().hungerRules().isCritical(brain.needs())) continue;
            return who;
        }
        return null;
    }

    /** A sad villager of the village, or null. */
    static NpcEntity pickSadVillager(Activity.Context ctx) {
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity who = m.puppet();
            if (who != null && who != ctx.npc() && who.isAlive() && who.isSad()) return who;
        }
        return null;
    }
}
