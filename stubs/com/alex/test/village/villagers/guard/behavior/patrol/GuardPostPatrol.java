// Stand-in for the host villages mod: GuardPostPatrol (a guard's round of the village's posts: walk to a post, stay a
// while, move on to the next).
package com.alex.test.village.villagers.guard.behavior.patrol;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.guard.behavior.GuardPostRegistry;
import com.alex.test.village.villagers.guard.settings.GuardSettings;
import java.util.List;
import net.minecraft.core.BlockPos;

public class GuardPostPatrol {
    public static final int STAY_TICKS = 200;

    private int pause;
    private int postIndex;
    private BlockPos post;
    private MoveActivity move;

    /** Walks to the current post; there it stays a while (the pause), then moves on to the next. */
    public Activity.Status tick(Activity.Context ctx, GuardSettings settings, int combatCooldown) {
        if (combatCooldown > 0) return Activity.Status.RUNNING;
        List<BlockPos> posts = GuardPostRegistry.get(ctx.level()).validPostPositions(ctx.level(), ctx.mgr());
        if (posts.isEmpty()) return Activity.Status.FAILED;
        if (post == null) post = posts.get(postIndex % posts.size());
        if (pause > 0) { pause--; return Activity.Status.RUNNING; }
        if (ctx.npc().blockPosition().distSqr(post) <= 4) {
            stopMove(ctx);
            leaveArea();
            postIndex++;
            post = null;
            return Activity.Status.RUNNING;
        }
        if (move == null) move = new MoveActivity(post, 0.5F);
        if (move.tickOuter(ctx) != Activity.Status.RUNNING) stopMove(ctx);
        return Activity.Status.RUNNING;
    }

    /** Leaving a post: wait before heading to the next. */
    void leaveArea() { pause = STAY_TICKS; }

    private void stopMove(Activity.Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
    }

    public void cancel(Activity.Context ctx) {
        stopMove(ctx);
        post = null;
        pause = 0;
    }
}
