/*
 * Limits which patients a cleric attached to a squad may walk to. Any patient is allowed when
 * either config switch is off, or in daytime when the village isn't alarmed. Otherwise the patient
 * must lie within the configured reach of the squad anchor, or of the cleric when it has no
 * anchor.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.minecraft.world.entity.LivingEntity;

/** At night or while the village is alarmed, a cleric attached to a defender squad
 *  only goes to patients within reach of the squad's anchor (or of itself). */
public final class ClericSquadReach {

    /** Extra reach for a patient the cleric is already tending. */
    private static final double KEEP_EXTRA = 8;

    /** Whether the cleric may go to this patient. */
    public static boolean allows(Activity.Context ctx, NpcEntity cleric, LivingEntity patient,
                                 boolean keeping) {
        if (!Config.on(Config.CLERIC_WITH_SQUAD) || !Config.on(Config.SQUADS_ON)) return true;
        // Daytime in a quiet village: no limit.
        if (!ctx.level().isNight() && !GuardAlertSystem.isVillageAlarmed(ctx.mgr(), ctx.level())) return true;
        NpcEntity anchor = DefenderSquads.clericAnchor(ctx.mgr(), cleric);
        // The anchor itself is always allowed, whatever the distance.
        if (anchor == patient) return true;
        LivingEntity from = anchor != null ? anchor : cleric;
        double reach = (double) Config.CLERIC_SQUAD_REACH.get() + (keeping ? KEEP_EXTRA : 0);
        // Compares squared distances so no square root is needed. With a configured reach of 16
        // and keeping true, the limit is 24 blocks, compared as 576.
        return from.distanceToSqr(patient) <= reach * reach;
    }

    private ClericSquadReach() {}
}
