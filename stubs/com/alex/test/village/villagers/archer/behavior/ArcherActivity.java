// Stand-in for the host villages mod: ArcherActivity (the archer's work, plain: an arrow run under way first, else go for
// the best foe, shooting at it from where it stands while it has a bow and arrows and the foe is in range, else keep
// watch at a watchtower it holds or claims (its tower_watch setting on), else walk the village's patrol points; hook
// points).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.archer.ArcherBalance;
import com.alex.test.village.villagers.archer.ArcherBowUtils;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.alex.test.village.villagers.guard.behavior.patrol.GuardPatrolPlanner;
import com.alex.test.village.villagers.guard.settings.GuardSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ArcherActivity extends WorkActivity {
    /** How far the archer shoots. */
    public static final int RANGE = 16;

    private int combatCooldown;
    private MoveActivity patrolMove;
    private MoveActivity lookoutMove;
    private GetArrowsActivity getArrowsActivity;
    private FletchArrowsActivity fletchActivity;
    private long nextArrowAttemptAt;
    private LivingEntity target;
    private boolean lookout;
    private boolean targetPractice;
    private int drawTicks;

    public ArcherActivity() { super(Profession.ARCHER); }

    @Override
    public String name() { return "archer work"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (combatCooldown > 0) combatCooldown--;
        if (GuardSettings.of(ctx.npc()).useGuardPosts()) return tickLookout(ctx);
        return tickAcquire(ctx, true) == Activity.Status.RUNNING ? Activity.Status.RUNNING : tickFight(ctx, true);
    }

    protected void doStop(Activity.Context ctx) {
        releaseTarget(ctx);
        cancelLookout(ctx);
        cancelPatrol(ctx);
        cancelTargetPractice(ctx);
        getArrowsActivity = null;
        fletchActivity = null;
    }

    /** Getting arrows: the fetch from Storage or the fletching under way, if any; RUNNING while one is (the stand-in
     *  starts none of its own). */
    private Activity.Status tickAcquire(Activity.Context ctx, boolean workEnabled) {
        Activity run = getArrowsActivity != null ? getArrowsActivity : fletchActivity;
        return run == null ? Activity.Status.DONE : run.tickOuter(ctx);
    }

    /** Goes for the best foe and shoots at it; with none, follows its orders. */
    private Activity.Status tickFight(Activity.Context ctx, boolean workEnabled) {
        GuardAlertSystem.GuardTarget t = GuardAlertSystem.findBestTargetForGuard(ctx);
        target = t == null ? null : t.entity();
        GuardAlertSystem.engage(ctx, target);
        if (target == null) return workEnabled ? tickOrders(ctx) : Activity.Status.RUNNING;
        combatCooldown = 40;
        shoot(ctx, target);
        return Activity.Status.RUNNING;
    }

    /** With a bow (one from the pack taken in hand) and arrows, a foe within RANGE is shot at from where the archer stands:
     *  the bow is drawn, then an arrow is loosed at the foe. */
    private void shoot(Activity.Context ctx, LivingEntity foe) {
        NpcEntity npc = ctx.npc();
        if (npc.distanceToSqr(foe) > RANGE * RANGE || ArcherBowUtils.countArrows(npc.getInventory()) == 0) return;
        if (!ArcherBowUtils.isBow(npc.getMainHandItem())) ArcherBowUtils.equipBow(npc);
        if (!ArcherBowUtils.isBow(npc.getMainHandItem())) return;
        npc.getNavigation().stop();
        if (tickShot(ctx, npc, ctx.brain().skills().level(Profession.ARCHER)) != Activity.Status.DONE) return;
        AbstractArrow arrow = ProjectileUtil.getMobArrow(npc, new ItemStack(Items.ARROW), 1.6F, npc.getMainHandItem());
        arrow.shoot(foe.getX() - arrow.getX(), foe.getY(0.5) - arrow.getY(), foe.getZ() - arrow.getZ(), 1.6F, 0F);
        if (loose(ctx.level(), npc, arrow)) npc.getInventory().take(Items.ARROW, 1);
    }

    private void releaseTarget(Activity.Context ctx) {
        target = null;
        GuardAlertSystem.engage(ctx, null);
    }

    /** On the lookout: walks to the watchtower it watches from, if any, and stays there. */
    Activity.Status tickLookout(Activity.Context ctx) {
        cancelTargetPractice(ctx);
        lookout = true;
        BlockPos tower = WatchtowerDuty.towerOf(ctx.npc());
        if (tower != null && lookoutMove == null && ctx.npc().blockPosition().distSqr(tower) > 2) lookoutMove = new MoveActivity(tower, 0.5F);
        if (lookoutMove != null && lookoutMove.tickOuter(ctx) != Activity.Status.RUNNING) {
            lookoutMove.stop(ctx);
            lookoutMove = null;
        }
        return Activity.Status.RUNNING;
    }

    /** No foe: keeps watch at the watchtower it holds or may claim (tower_watch on), else walks the village's patrol points. */
    Activity.Status tickOrders(Activity.Context ctx) {
        if (ArcherBowUtils.setting(ctx.npc(), "tower_watch")
                && (WatchtowerDuty.isOnWatch(ctx.npc()) || WatchtowerDuty.claimNearest(ctx))) return tickLookout(ctx);
        if (patrolMove == null) patrolMove = new MoveActivity(GuardPatrolPlanner.villagePatrolPoint(ctx), 0.5F);
        if (patrolMove.tickOuter(ctx) != Activity.Status.RUNNING) cancelPatrol(ctx);
        return Activity.Status.RUNNING;
    }

    Activity.Status tickTargetPractice(Activity.Context ctx) {
        targetPractice = true;
        return Activity.Status.RUNNING;
    }

    void cancelTargetPractice(Activity.Context ctx) { targetPractice = false; }

    protected void cancelLookout(Activity.Context ctx) {
        lookout = false;
        if (lookoutMove != null) lookoutMove.stop(ctx);
        lookoutMove = null;
        WatchtowerDuty.leave(ctx.npc());
    }

    protected void cancelPatrol(Activity.Context ctx) {
        if (patrolMove != null) patrolMove.stop(ctx);
        patrolMove = null;
    }

    /** Gives up on the current target for the reason given. */
    void letDown(Activity.Context ctx, String reason) { releaseTarget(ctx); }

    /** Draws the bow: counts down the draw ticks for this skill level. */
    Activity.Status tickShot(Activity.Context ctx, NpcEntity npc, int level) {
        if (drawTicks <= 0) drawTicks = ArcherBalance.drawTicks(level);
        return --drawTicks <= 0 ? Activity.Status.DONE : Activity.Status.RUNNING;
    }

    /** Lets the arrow go: puts the shot into the world. */
    boolean loose(ServerLevel level, NpcEntity npc, Entity shot) {
        nextArrowAttemptAt = level.getGameTime() + 20;
        return level.addFreshEntity(shot);
    }
}
