// Stand-in for the host villages mod: GoHomeActivity, walk to the villager's bed and lie down; a villager with no bed
// sleeps sitting against a wall at a spot WallSleepSpots picks (plain: walk there, sleep until day; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.animation.VillagerAnimationState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class GoHomeActivity extends Activity {
    private final boolean sleep;
    private BlockPos bed;
    private WallSleepSpots.Spot spot;
    private MoveActivity move;
    private boolean againstWall;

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
        if (bed == null && sleep) spot = WallSleepSpots.pick(ctx);
        BlockPos to = bed != null ? bed : spot == null ? null : spot.tile();
        if (to != null) move = new MoveActivity(to, 0.5F);
    }

    /** Walks to the bed (or the wall spot); there it sleeps (when sent to sleep) until day comes. */
    @Override
    protected Status tick(Context ctx) {
        if (bed == null && spot == null) return Status.FAILED;
        if (move == null) return (bed != null ? ctx.npc().isSleeping() : againstWall) && VillagerBrain.isNight(ctx) ? Status.RUNNING : Status.DONE;
        Status s = move.tickOuter(ctx);
        if (s != Status.DONE) return s;
        move.stop(ctx);
        move = null;
        if (!sleep) return Status.DONE;
        if (bed != null) ctx.npc().startSleeping(bed);
        else {
            // its back to the wall
            Direction away = spot.wall().getOpposite();
            ctx.npc().setYRot((float) Math.toDegrees(Math.atan2(-away.getStepX(), away.getStepZ())));
            ctx.npc().setAnimation(VillagerAnimationState.WALL_SLEEP);
            againstWall = true;
        }
        return Status.RUNNING;
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        if (ctx.npc().isSleeping()) ctx.npc().stopSleeping();
        if (againstWall) ctx.npc().setAnimation(VillagerAnimationState.IDLE);
        againstWall = false;
        super.stop(ctx);
    }
}
