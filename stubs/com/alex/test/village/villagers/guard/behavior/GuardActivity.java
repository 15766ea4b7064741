// Stand-in for the host villages mod: GuardActivity (a guard's work, plain: go for the best foe, else walk the posts or
// the village's patrol points).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPatrolPlanner;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPostPatrol;
import com.alex.test.village.villagers.guard.settings.GuardSettings;
import net.minecraft.world.entity.LivingEntity;

public class GuardActivity extends WorkActivity {
    private MoveActivity patrolMove;
    private int combatCooldown;
    private LivingEntity target;
    private final GuardPostPatrol posts = new GuardPostPatrol();

    public GuardActivity() { super(Profession.GUARD); }

    @Override
    public String name() { return "guard duty"; }

    protected Activity.Status doTick(Activity.Context ctx) { return tickGuard(ctx); }

    protected void doStop(Activity.Context ctx) {
        posts.cancel(ctx);
        if (patrolMove != null) patrolMove.stop(ctx);
        patrolMove = null;
        target = null;
    }

    /** One guard step: go for the best target, else walk the posts or the patrol. */
    Activity.Status tickGuard(Activity.Context ctx) {
        if (combatCooldown > 0) combatCooldown--;
        GuardAlertSystem.GuardTarget t = GuardAlertSystem.findBestTargetForGuard(ctx);
        target = t == null ? null : t.entity();
        GuardAlertSystem.engage(ctx, target);
        if (target != null) { combatCooldown = 40; return Activity.Status.RUNNING; }
        GuardSettings settings = GuardSettings.of(ctx.npc());
        if (settings.useGuardPosts()) return posts.tick(ctx, settings, combatCooldown);
        if (patrolMove == null) patrolMove = new MoveActivity(GuardPatrolPlanner.villagePatrolPoint(ctx), 0.5F);
        if (patrolMove.tickOuter(ctx) != Activity.Status.RUNNING) {
            patrolMove.stop(ctx);
            patrolMove = null;
        }
        return Activity.Status.RUNNING;
    }

    /** Whether a guard has wandered away from its patrol partner (the stand-in keeps no partners). */
    static boolean hasDriftedFromPartner(Activity.Context ctx) { return false; }
}
