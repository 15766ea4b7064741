// Stand-in for the host villages mod: GoHomeActivity, walk to the villager's bed and lie down
// (plain: walk there; no AI rebuilt).
package com.alex.test.village.brain;

import net.minecraft.core.BlockPos;

public class GoHomeActivity extends Activity {
    private final boolean sleep;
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
        BlockPos bed = ctx.mgr().getAssignedBed(ctx.model().npcId);
        if (bed != null) move = new MoveActivity(bed, 0.5F);
    }

    @Override
    protected Status tick(Context ctx) {
        if (move == null) return Status.FAILED;
        return move.tickOuter(ctx);
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        super.stop(ctx);
    }
}
