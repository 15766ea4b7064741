/*
 * Handles target-change events by cancelling any vex's attempt to target a village NPC whose
 * profession is not guard, archer or captain.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;

import net.minecraft.world.entity.monster.Vex;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Keeps vexes from targeting village NPCs other than guards, archers and
 * captains.
 */
final class VexTargets {

    private VexTargets() {}

    /** Cancels a vex's new target if it is a non-fighting NPC. */
    static void onTarget(LivingChangeTargetEvent e) {
        if (!(e.getEntity() instanceof Vex)) return;
        if (!(e.getNewAboutToBeSetTarget() instanceof NpcEntity npc)) return;
        Profession job = npc.getProfession();
        if (job == Profession.GUARD || job == Profession.ARCHER
                || job == Profession.CAPTAIN) return;
        // Cancelling keeps the vex's previous target. Fighters and non-NPC targets are returned
        // from above and are never cancelled.
        e.setCanceled(true);
    }
}
