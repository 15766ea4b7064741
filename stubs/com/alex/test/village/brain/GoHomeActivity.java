// Stand-in for the host villages mod: GoHomeActivity, walk to the villager's bed and lie down
// (plain: walk there, sleep in it until day; no AI rebuilt).
package com.alex.test.village.brain;

import net.minecraft.core.BlockPos;

public class GoHomeActivity extends Activity {
    private final boolean sleep;
    private BlockPos bed;
    private MoveActivity move;

    public GoHomeActivity(boolean sleep) {
        this.sleep = sleep;
    }

    @Override
    public String name() {
        return sleep ? "going to bed" : "going home";
    }

    @Override
    protected void start(Context ctx) {
        bed = ctx.mgr().getAssignedBed(ctx.model().npcId);
        if (bed != null) move = new MoveActivity(bed, 0.5F);
    }

    /** Walks to the bed; there it sleeps (when sent to sleep) until day comes. */
    @Override
    protected Status tick(Context ctx) {
        if (bed == null) return Status.FAILED;
        if (move == null) return ctx.npc().isSleeping() && VillagerBrain.isNight(ctx) ? Status.RUNNING : Status.DONE;
        Status s = move.tickOuter(ctx);
        if (s != Status.DONE) return s;
        move.stop(ctx);
        move = null;
        if (!sleep) return Status.DONE;
        ctx.npc().startSleeping(bed);
        return Status.RUNNING;
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        if (ctx.npc().isSleeping()) ctx.npc().stopSleeping();
        super.stop(ctx);
    }
}
