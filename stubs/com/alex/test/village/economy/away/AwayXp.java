// Stand-in for the host villages mod: AwayXp, the experience and intelligence a villager earns from
// work done while its village was away (plain: per hour of work).
package com.alex.test.village.economy.away;

import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;

public final class AwayXp {
    /** Work experience per hour of away work, and intelligence per hour. */
    public static final float XP_PER_HOUR = 2.0F;
    public static final float INTELLIGENCE_PER_HOUR = 0.05F;

    private AwayXp() {}

    /** Credits {@code hours} of away work at a job. */
    public static void grant(VillagerSkills skills, Profession job, float hours) {
        if (skills == null || job == null || hours <= 0) return;
        skills.addWorkExperience(job, XP_PER_HOUR * hours);
        skills.addIntelligence(INTELLIGENCE_PER_HOUR * hours);
    }
}
