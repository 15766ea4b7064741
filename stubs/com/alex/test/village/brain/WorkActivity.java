// Stand-in for the host villages mod: WorkActivity, a villager's daily work for its profession
// (plain: holds the job; a worker without its job's tool fetches one from Storage first; a step of work earns experience
// at the villager's learning speed).
package com.alex.test.village.brain;

import com.alex.test.village.stats.IntelligenceLearning;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;

public class WorkActivity extends Activity {
    private final Profession profession;
    private FetchFromStorageActivity toolTrip;
    private long nextToolLook;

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

    /** A tick: a trip to Storage for the job's tool first, when the worker carries none and Storage holds one it may take
     *  (looked for once a second; after a failed trip, a while later); else the profession's doTick. */
    @Override
    protected Status tick(Context ctx) {
        long now = ctx.level().getGameTime();
        if (toolTrip == null && now >= nextToolLook) {
            nextToolLook = now + 20;
            toolTrip = FetchFromStorageActivity.toolTrip(ctx, profession);
        }
        if (toolTrip != null) {
            Status s = toolTrip.tickOuter(ctx);
            if (s == Status.RUNNING) return s;
            toolTrip.stop(ctx);
            toolTrip = null;
            if (s == Status.FAILED) nextToolLook = now + FetchFromStorageActivity.UNREACHABLE_TICKS;
        }
        return doTick(ctx);
    }

    /** Stopping runs the profession's doStop first, and ends a tool trip under way. */
    @Override
    public void stop(Context ctx) {
        if (toolTrip != null) toolTrip.stop(ctx);
        toolTrip = null;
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
