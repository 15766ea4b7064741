// Stand-in for the host villages mod: SpotWalk, the walk to a spot that the Butcher's and the Farmer's activities share
// (plain: a MoveActivity to the spot, started again when the spot changes).
package com.alex.test.village.brain;

import net.minecraft.core.BlockPos;

public final class SpotWalk {
    private MoveActivity move;
    private BlockPos to;

    /** Walks to the spot: DONE once within two blocks of it, FAILED when the walk ends short. */
    public Activity.Status tick(Activity.Context ctx, BlockPos spot) {
        Activity.Status s = ctx.npc().blockPosition().distSqr(spot) <= 4 ? Activity.Status.DONE : null;
        if (s == null) {
            if (move == null || !spot.equals(to)) {
                if (move != null) move.stop(ctx);
                move = new MoveActivity(spot, 0.6F);
                to = spot.immutable();
            }
            s = move.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
        }
        stop(ctx);
        return ctx.npc().blockPosition().distSqr(spot) <= 4 ? Activity.Status.DONE : Activity.Status.FAILED;
    }

    /** Stops the walk under way, if any. */
    public void stop(Activity.Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
    }
}
