// Stand-in for the host villages mod: WorkActivity, a villager's daily work for its profession
// (plain: holds the job; a step of work earns experience at the villager's learning speed).
package com.alex.test.village.brain;

import com.alex.test.village.stats.IntelligenceLearning;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;

public class WorkActivity extends Activity {
    private final Profession profession;

    public WorkActivity(Profession profession) {
        this.profession = profession;
    }

    /** The work activity for a job; null for the jobless and children. */
    public static WorkActivity create(Profession profession) {
        if (profession == null || profession == Profession.NONE || profession == Profession.CHILD) return null;
        return new WorkActivity(profession);
    }

    @Override
    public String name() {
        return profession.displayName() + " work";
    }

    /** A tick is the profession's doTick. */
    @Override
    protected Status tick(Context ctx) {
        return doTick(ctx);
    }

    /** Stopping runs the profession's doStop first. */
    @Override
    public void stop(Context ctx) {
        doStop(ctx);
        super.stop(ctx);
    }

    /** One tick of the profession's work; plain work just keeps running. */
    protected Status doTick(Context ctx) {
        return Status.RUNNING;
    }

    /** Clears the profession's work state when the work stops. */
    protected void doStop(Context ctx) {}

    /** Work experience for a step of the job: the amount at the villager's learning speed for its level and intelligence. */
    public static void earn(Context ctx, Profession job, float xp) {
        VillagerSkills skills = ctx.brain().skills();
        skills.addWorkExperience(job, xp * IntelligenceLearning.speed(skills.level(job), skills.intelligence()));
    }
}
