// Stand-in for the host villages mod: MoveActivity, walk to a block (plain: the entity's navigation
// takes it there in a straight line; no path-finding rebuilt).
package com.alex.test.village.brain;

import java.util.Set;
import net.minecraft.core.BlockPos;

public class MoveActivity extends Activity {
    private final BlockPos target;
    private final float speed;
    private final boolean throughDoors;
    private final boolean exact;
    private final Set<BlockPos> avoid;

    public MoveActivity(BlockPos target, float speed) {
        this(target, speed, false, false, Set.of());
    }

    public MoveActivity(BlockPos target, float speed, boolean throughDoors, boolean exact, Set<BlockPos> avoid) {
        this.target = target.immutable();
        this.speed = speed;
        this.throughDoors = throughDoors;
        this.exact = exact;
        this.avoid = Set.copyOf(avoid);
    }

    @Override
    public String name() {
        return "walking to " + target.toShortString();
    }

    @Override
    protected void start(Context ctx) {
        ctx.npc().getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, this.speed);
    }

    /** Done once the navigation stopped within reach of the target (on it, when exact); failed when it stopped short. */
    @Override
    protected Status tick(Context ctx) {
        double reach = exact ? 0.0 : 2.0;
        boolean stopped = ctx.npc().getNavigation().isDone();
        if (stopped && ctx.npc().blockPosition().distSqr(target) <= reach) return Status.DONE;
        if (avoid.contains(ctx.npc().blockPosition())) return Status.FAILED;
        return stopped ? Status.FAILED : Status.RUNNING;
    }

    @Override
    public void stop(Context ctx) {
        ctx.npc().getNavigation().stop();
        super.stop(ctx);
    }
}
