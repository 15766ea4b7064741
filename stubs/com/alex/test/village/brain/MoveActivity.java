// Stand-in for the host villages mod: MoveActivity, walk to a block (plain: over the village's walk graph, on the route
// the villager's model asks for; to a spot off the graph, the entity's navigation walks it straight there on the ground).
package com.alex.test.village.brain;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;

public class MoveActivity extends Activity {
    private final BlockPos target;
    private final float speed;
    private final boolean throughDoors;
    private final boolean exact;
    private final Set<BlockPos> avoid;
    private boolean routed;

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

    /** Asks the model for a route over the graph; with none, the navigation walks straight there. */
    @Override
    protected void start(Context ctx) {
        Set<Long> excluded = new HashSet<>();
        for (BlockPos p : avoid) excluded.add(p.asLong());
        routed = ctx.model().requestMoveTo(ctx.mgr().getGraph(), target, this.speed, true, true, excluded);
        if (!routed) ctx.npc().getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, this.speed);
    }

    /** Done once the walk stopped within reach of the target (on it, when exact); failed when it stopped short. */
    @Override
    protected Status tick(Context ctx) {
        double reach = exact ? 0.0 : 2.0;
        boolean stopped = routed ? !ctx.model().isMoving() : ctx.npc().getNavigation().isDone();
        if (stopped && ctx.npc().blockPosition().distSqr(target) <= reach) return Status.DONE;
        if (avoid.contains(ctx.npc().blockPosition())) return Status.FAILED;
        return stopped ? Status.FAILED : Status.RUNNING;
    }

    /** Ends this walk; a walk that another has since replaced in the model (another goal there, or one at all for a
     *  straight walk) is left to go on. */
    @Override
    public void stop(Context ctx) {
        BlockPos goal = ctx.model().moveGoal();
        if (routed ? target.equals(goal) : goal == null) {
            if (routed) ctx.model().stopMoving();
            ctx.npc().getNavigation().stop();
        }
        super.stop(ctx);
    }
}
