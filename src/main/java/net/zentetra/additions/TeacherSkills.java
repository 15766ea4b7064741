/*
 * Gives a pupil extra work experience in the Teacher's strongest non-teaching profession whenever
 * it learns. The Teacher's levels come from the context's brain, the bonus is the experience taken
 * times a configured share, and it is only paid when the pupil's level in that profession is
 * lower.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;

/**
 * Lets a Teacher pass on its best job: when a pupil learns, part of the points also counts as
 * work experience in the job the Teacher is best at, if the pupil is below the Teacher there.
 */
public final class TeacherSkills {
    private TeacherSkills() {}

    /**
     * Adds {@code xpTaken} times the configured share as work experience in the Teacher's
     * best non-teaching job to {@code who}, when {@code who} is below the Teacher's level in it.
     */
    public static void learned(Activity.Context ctx,
                                 VillagerSkills who, float xpTaken) {
        if (!Config.on(Config.TEACH_SKILLS) || ctx == null || who == null) return;
        if (xpTaken <= 0f) return;

        VillagerSkills own = ctx.brain().skills();

        // The Teacher's own best job, not counting teaching.
        Profession best = null;
        int bestLevel = 0;
        for (Profession p : Profession.values()) {
            if (p == Profession.TEACHER) continue;
            int level;
            // A profession whose level lookup throws is skipped.
            try { level = own.level(p); } catch (RuntimeException ignored) { continue; }
            // Strict greater keeps the first profession in enum order on a tie; starting at 0
            // means only levels of 1 or more count.
            if (level > bestLevel) { bestLevel = level; best = p; }
        }
        // Nothing to teach: no job above level 0, or the pupil is already as good at it.
        if (best == null || who.level(best) >= bestLevel) return;

        // e.g. 10 points with a share of 0.25 adds 2.5.
        float bonus = (float) (xpTaken * Config.TEACH_XP.get());
        if (bonus > 0f) who.addWorkExperience(best, bonus);
    }
}
