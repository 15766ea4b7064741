// Stand-in for the host villages mod: GuardActivity (a guard's work, plain: go for the best foe, keeping a target while it
// may; else, in an emergency, patrol the village at a run; else drill at the barracks when due, walk the posts, or the
// village's patrol points, walking back to its patrol partner when it has drifted from it).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPatrolPlanner;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPostPatrol;
import com.alex.test.village.villagers.guard.settings.GuardSettings;
import net.minecraft.world.entity.LivingEntity;

public class GuardActivity extends WorkActivity {
    /** How far a guard may get from its patrol partner before it walks back to it (blocks). */
    public static final double PARTNER_RANGE = 24.0;

    private MoveActivity patrolMove;
    private int combatCooldown;
    private LivingEntity target;
    private Activity drill;
    private final GuardPostPatrol posts = new GuardPostPatrol();

    public GuardActivity() { super(Profession.GUARD); }

    @Override
    public String name() { return "guard duty"; }

    protected Activity.Status doTick(Activity.Context ctx) { return tickGuard(ctx); }

    protected void doStop(Activity.Context ctx) {
        posts.cancel(ctx);
        if (patrolMove != null) patrolMove.stop(ctx);
        patrolMove = null;
        stopDrill(ctx);
        target = null;
    }

    /**
     * One guard step: keep the target while it may be kept and no known monster has fewer defenders after it, else (and
     * once a second) go for the best target; with none, patrol at a run in an emergency, else drill when due, walk the
     * posts or the patrol.
     */
    Activity.Status tickGuard(Activity.Context ctx) {
        if (combatCooldown > 0) combatCooldown--;
        if (target == null || !GuardAlertSystem.mayKeepTarget(ctx, target) || GuardAlertSystem.hasLessLoadedThreat(ctx, target)
                || ctx.level().getGameTime() % 20 == 0) {
            GuardAlertSystem.GuardTarget t = GuardAlertSystem.findBestTargetForGuard(ctx);
            target = t == null ? null : t.entity();
        }
        GuardAlertSystem.engage(ctx, target);
        if (target != null) { stopDrill(ctx); combatCooldown = 40; return Activity.Status.RUNNING; }
        GuardSettings settings = GuardSettings.of(ctx.npc());
        boolean emergency = GuardAlertSystem.hasEmergencyForGuard(ctx);
        if (settings.useGuardPosts() && !emergency) {
            // the round of the posts takes the tick while it runs (no posts, or done with them: the patrol)
            if (posts.tick(ctx, settings, combatCooldown) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
        }
        if (emergency) stopDrill(ctx);
        else if (drill == null && patrolMove == null)
            drill = ctx.npc().getProfession() == Profession.CAPTAIN ? BarracksDrills.inspectionFor(ctx) : BarracksDrills.drillFor(ctx);
        if (drill != null) {
            if (drill.tickOuter(ctx) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
            stopDrill(ctx);
        }
        if (patrolMove == null) {
            NpcEntity partner = hasDriftedFromPartner(ctx) ? partner(ctx) : null;
            patrolMove = new MoveActivity(partner != null ? partner.blockPosition() : GuardPatrolPlanner.villagePatrolPoint(ctx),
                    emergency ? 0.8F : 0.5F);
        }
        if (patrolMove.tickOuter(ctx) != Activity.Status.RUNNING) {
            patrolMove.stop(ctx);
            patrolMove = null;
        }
        return Activity.Status.RUNNING;
    }

    private void stopDrill(Activity.Context ctx) {
        if (drill != null) drill.stop(ctx);
        drill = null;
    }

    /** The guard's patrol partner: the nearest other Guard, Captain or Archer of its village; null when it has none. */
    static NpcEntity partner(Activity.Context ctx) {
        NpcEntity best = null;
        for (NpcEntity d : GuardAlertSystem.defenders(ctx.mgr()))
            if (d != ctx.npc() && (best == null || d.distanceToSqr(ctx.npc()) < best.distanceToSqr(ctx.npc()))) best = d;
        return best;
    }

    /** Whether a guard has wandered more than PARTNER_RANGE blocks from its patrol partner. */
    static boolean hasDriftedFromPartner(Activity.Context ctx) {
        NpcEntity p = partner(ctx);
        return p != null && p.distanceToSqr(ctx.npc()) > PARTNER_RANGE * PARTNER_RANGE;
    }
}
