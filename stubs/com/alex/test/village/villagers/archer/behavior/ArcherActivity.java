// Stand-in for the host villages mod: ArcherActivity (the archer's work, plain: an arrow run under way first (one starts
// when it is out of arrows and has no foe), else go for the best foe, shooting at it from where it stands while it has a
// bow and arrows and the foe is in range, else keep watch at a watchtower it holds or claims (its tower_watch setting
// on), else walk the village's patrol points; hook points).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.StorageBuilding;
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
    /** Ticks before another try at getting arrows, after one that found none or a run that ended. */
    public static final int ARROW_RETRY_TICKS = 100;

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
        boolean acquire = getArrowsActivity != null || fletchActivity != null
                || ArcherBowUtils.countArrows(ctx.npc().getInventory()) == 0 && (target == null || !target.isAlive());
        return acquire && tickAcquire(ctx, true) == Activity.Status.RUNNING ? Activity.Status.RUNNING : tickFight(ctx, true);
    }

    protected void doStop(Activity.Context ctx) {
        releaseTarget(ctx);
        cancelLookout(ctx);
        cancelPatrol(ctx);
        cancelTargetPractice(ctx);
        Activity run = getArrowsActivity != null ? getArrowsActivity : fletchActivity;
        if (run != null) run.stop(ctx);
        getArrowsActivity = null;
        fletchActivity = null;
    }

    /** Getting arrows: the fetch from Storage or the fletching under way; with none and nextArrowAttemptAt passed, it
     *  starts a fetch of what the quiver lacks when Storage holds arrows, else fletching them for itself when it can make
     *  them, else it tries again a little later. RUNNING while a run is under way. */
    private Activity.Status tickAcquire(Activity.Context ctx, boolean workEnabled) {
        long now = ctx.level().getGameTime();
        int lacking = ArcherBowUtils.quiverSize(ctx.npc()) - ArcherBowUtils.countArrows(ctx.npc().getInventory());
        if (getArrowsActivity == null && fletchActivity == null && now >= nextArrowAttemptAt && lacking > 0) {
            StorageBuilding storage = FetchFromStorageActivity.nearestStorage(ctx);
            if (storage != null && storage.countMatching(ctx.level(), ArcherBowUtils::isArrow) > 0) getArrowsActivity = new GetArrowsActivity(lacking);
            else if (FletchArrowsActivity.canMake(ctx, FletchArrowsActivity.Product.ARROWS, lacking)) fletchActivity = FletchArrowsActivity.forSelf(lacking);
            else nextArrowAttemptAt = now + ARROW_RETRY_TICKS;
        }
        Activity run = getArrowsActivity != null ? getArrowsActivity : fletchActivity;
        if (run == null) return Activity.Status.DONE;
        Activity.Status s = run.tickOuter(ctx);
        if (s != Activity.Status.RUNNING) {
            run.stop(ctx);
            getArrowsActivity = null;
            fletchActivity = null;
            nextArrowAttemptAt = now + ARROW_RETRY_TICKS;
        }
        return s;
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
