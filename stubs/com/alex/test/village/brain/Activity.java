// Stand-in for the host villages mod: Activity, one thing a villager's brain runs (plain: no AI).
package com.alex.test.village.brain;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import net.minecraft.server.level.ServerLevel;

public abstract class Activity {
    /** What an activity's tick gets: the brain, the villager's model and entity, its village and level. */
    public record Context(VillagerBrain brain, VillagerModel model, VillageManager mgr, ServerLevel level,
                          NpcEntity npc) {}

    /** What a tick answers: keep running, finished, or given up. */
    public enum Status { RUNNING, DONE, FAILED }

    private boolean started;

    /** Shown in the villager's panels and diary. */
    public String name() {
        return getClass().getSimpleName();
    }

    /** Runs once, on the first outer tick. */
    protected void start(Context ctx) {}

    /** One tick of the activity's own work. */
    protected abstract Status tick(Context ctx);

    /** Called when the brain drops or replaces the activity. */
    public void stop(Context ctx) {
        started = false;
    }

    /** The brain's call: starts the activity on its first tick, then ticks it. */
    public Status tickOuter(Context ctx) {
        if (!started) {
            started = true;
            start(ctx);
        }
        return tick(ctx);
    }

}
