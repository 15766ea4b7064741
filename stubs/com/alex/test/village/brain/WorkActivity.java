// Stand-in for the host villages mod: WorkActivity, a villager's daily work for its profession
// (plain: holds the job; the work itself is not rebuilt).
package com.alex.test.village.brain;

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

    @Override
    protected Status tick(Context ctx) {
        return Status.RUNNING;
    }
}
