/*
 * Applies culture-based skill gains. intelligence defers to Intelligence.addCapped, and jobs
 * raises each real profession skill towards a cap, updating both the skills record and the entity.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;

/** Culture boosts for a villager's intelligence and job skills, each up to a cap. */
final class CultureBoost {

    /** Adds intelligence, capped. */
    static void intelligence(VillagerSkills skills, int amount, int cap) {
        Intelligence.addCapped(skills, amount, cap);
    }

    /** Raises every real job skill by amount, up to cap. Returns whether the villager
     *  has any real job skill. */
    static boolean jobs(NpcEntity npc, VillagerSkills skills, int amount, int cap) {
        boolean any = false;
        for (ProfessionSkill s : npc.getProfessionSkills()) {
            Profession job = s.profession();
            // A null profession, NONE and CHILD are not real jobs and don't count towards the
            // result.
            if (job == null || job == Profession.NONE || job == Profession.CHILD) continue;
            any = true;
            if (s.level() >= cap) continue;
            // Never goes past cap: level 8, amount 3 and cap 10 give 10. A skill already at or
            // above cap is skipped but still counts as a real job.
            int target = Math.min(cap, s.level() + amount);
            VillagerAdmin.levelAtLeast(skills, job, target);
            npc.setProfessionSkillLevel(job, target);
        }
        return any;
    }

    private CultureBoost() {}
}
