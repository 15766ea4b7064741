/*
 * Injects at the head of the archer activity's tick and decides from the arrow count against the
 * quiver size whether the core tick runs as usual, is replaced by an arrow run, is replaced by
 * fletching for Storage, or hands off to a ground pickup. Shadows share the core's acquire step,
 * its acquire cooldown, its current target and its fetch and fletch jobs, so the added logic
 * drives the same machinery the core uses. Unique fields hold the cooldowns and the Storage
 * fletching job. endStockUp has to run whenever the low-arrow path takes over, so that job and its
 * Storage claim are let go. Runtime and linkage errors are swallowed so the core tick carries on.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.archer.ArcherBowUtils;
import com.alex.test.village.villagers.archer.behavior.ArcherActivity;
import com.alex.test.village.villagers.archer.behavior.FletchArrowsActivity;
import com.alex.test.village.villagers.archer.behavior.GetArrowsActivity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.zentetra.additions.ArcherLastResort;
import net.zentetra.additions.ArcherStockUp;
import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;
import net.zentetra.additions.MenuExpanderBridge;
import net.zentetra.additions.RallyHorn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Archers with a bow restock arrows before they run out: below half a quiver they
 * get more once no target is alive, nearly empty they hurry to restock first, and
 * when nothing can be acquired they fall back to arrows lying nearby
 * ({@link ArcherLastResort}). With enough arrows they make arrows for Storage when
 * its stock runs low ({@link ArcherStockUp}).
 */
@Mixin(value = ArcherActivity.class, remap = false)
abstract class ArcherRestockMixin {

    /**
     * Only read here. Non-null counts as already on the way in the going flag, together with
     * fletchActivity.
     */
    @Shadow(remap = false) private GetArrowsActivity getArrowsActivity;
    @Shadow(remap = false) private FletchArrowsActivity fletchActivity;
    /**
     * The core's acquire cooldown in game ticks. The below-half path pulls it down to now so an
     * earlier failure does not hold tickAcquire back, and the nearly-empty path caps it at now
     * plus 100.
     */
    @Shadow(remap = false) private long nextArrowAttemptAt;
    /**
     * A live target holds back the below-half restock and counts as busy for stocking Storage.
     */
    @Shadow(remap = false) private LivingEntity target;

    /**
     * Mixin binds this to the core method with the same signature, so the body never runs. Calling
     * it drives the core's arrow acquisition, and its status shows whether a run is under way.
     */
    @Shadow(remap = false)
    private Activity.Status tickAcquire(Activity.Context ctx, boolean workEnabled) {
        throw new AssertionError();
    }

    /**
     * Bound to the core method. Used only on the nearly-empty path so the archer can leave a
     * fight.
     */
    @Shadow(remap = false) private void releaseTarget(Activity.Context ctx) {
        throw new AssertionError();
    }

    /** Earliest time the low-on-arrows priority may be raised again. */
    @Unique private long zentetraAdditions$nextCheck;
    /** Getting more arrows takes priority because the quiver is below half. */
    @Unique private boolean zentetraAdditions$priority;
    /** Next time the ground is checked for arrows. */
    @Unique private long zentetraAdditions$nextPickup;
    /**
     * Making arrows for Storage because its stock is low. Not covered by the
     * {@code getArrowsActivity != null || fletchActivity != null} check in doTick,
     * so it is tracked here.
     */
    @Unique private FletchArrowsActivity zentetraAdditions$stockJob;
    /** Next time the Storage stock is checked again. */
    @Unique private long zentetraAdditions$nextStock;
    /** Next time a hurried restock is noted in the diary, once a minute. */
    @Unique private long zentetraAdditions$nextNearlyNote;

    /**
     * Sorts by arrow count into two bands. Above urgentAt, the below-half flag is cleared, kept or
     * raised; while it is clear, Storage stocking runs instead, and while it is set, acquisition
     * runs once no target is alive. At or below urgentAt the archer drops its target and hurries.
     * Returning without a value lets the core doTick run, and setting RUNNING cancels it. Example
     * with a quiver of 32 and no row setting: carry 32, half 16, urgentAt 4. So 20 arrows stock
     * Storage, 10 raise the flag, and 3 hurry.
     */
    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$restockFirst(Activity.Context ctx,
                                                 CallbackInfoReturnable<Activity.Status> cir) {
        try {
            if (!Config.on(Config.ARCHER_RESTOCK_ON)) {
                return;
            }
            NpcEntity npc = ctx.npc();
            InventoryManager inv = npc.getInventory();
            if (!ArcherBowUtils.hasBow(inv)) {
                return;
            }
            long now = ctx.level().getGameTime();
            int arrows = ArcherBowUtils.countArrows(inv);
            int carry = Math.max(2, ArcherBowUtils.quiverSize(npc));
            // Integer halving: carry 33 gives half 16, so 16 arrows already counts as not low. The
            // floor of 2 on carry means a quiver size of 0 or 1 still gives carry 2 and half 1.
            // ceil(carry * 0.1) makes urgentAt at least 1.
            int half = Math.max(1, carry / 2);
            // per-villager row setting, never negative
            int below = Math.max(0,
                    MenuExpanderBridge.rowInt(npc, "additions.restock_below", 0));
            // nearly empty: at or below the row setting or a tenth of the quiver
            int urgentAt = Math.max(below, (int) Math.ceil(carry * 0.1));
            // already getting or fletching arrows
            boolean going = getArrowsActivity != null || fletchActivity != null;
                // Counts above urgentAt take this branch. Anything at or below it, including
                // counts under a large row setting, falls through to the hurried restock.
                if (arrows > urgentAt) {
                    if (arrows >= half) {
                        // Clearing the flag here lets a later drop below half raise it again, but
                        // only once nextCheck has passed.
                        zentetraAdditions$priority = false;
                    } else if (!zentetraAdditions$priority && now >= zentetraAdditions$nextCheck) {
                        // 600 ticks is thirty seconds, so the flag and its diary note come at most
                        // that often.
                        zentetraAdditions$nextCheck = now + 600L;
                        zentetraAdditions$priority = true; // below half a quiver
                        zentetraAdditions$note(ctx, "low on arrows (" + arrows
                                + " of " + carry + "): getting more when the fight's over");
                    }
                    if (!zentetraAdditions$priority) {
                        // not low: tend to Storage's arrow stock instead
                        zentetraAdditions$stockUp(ctx, now, going, cir);
                        return;
                    }
                    zentetraAdditions$endStockUp(ctx, now); // restocking outranks making arrows for Storage
                    // never leave a live target to restock
                    if (target != null && target.isAlive()) {
                        // Returning without a value leaves the core doTick to keep fighting. The
                        // flag stays set, so the restock resumes on a later tick once the target
                        // is dead.
                        return;
                    }
                    // A run that is already under way is still ticked below even while rallied.
                    if (!going && RallyHorn.isRallied(npc)) {
                        return; // rallied: stay put unless already on the way
                    }
                    // not on the way yet: lift the failure cooldown
                    if (!going && now < nextArrowAttemptAt) {
                        nextArrowAttemptAt = now;
                    }
                    // RUNNING means a fetch or fletch is in progress, and the core tick is
                    // cancelled for this tick.
                    Activity.Status s = tickAcquire(ctx, true);
                    if (s != Activity.Status.RUNNING) {
                        // The ground pickup is tried only when no run was under way. It reports
                        // false within five seconds of its previous attempt or when nothing lies
                        // nearby.
                        if (!going && zentetraAdditions$lastResort(ctx, now, carry - arrows)) {
                            return; // picking up arrows nearby instead
                        }
                        // restocking failed: try again later
                        zentetraAdditions$priority = false;
                        // Uses the same thirty-second wait as raising the flag, so a failed
                        // restock is not retried on every tick.
                        zentetraAdditions$nextCheck = now + 600L;
                        return;
                    }
                    // Skips the rest of the core doTick, so it does not also act on a target this
                    // tick.
                    cir.setReturnValue(Activity.Status.RUNNING);
                    return;
                }
                // Reached only at or below urgentAt. The Storage job is dropped so it cannot
                // compete with the hurried restock.
                zentetraAdditions$endStockUp(ctx, now);
            // nearly empty: the failure cooldown lasts at most five seconds
            if (nextArrowAttemptAt - now > 100L) {
                // Example: a cooldown ending 400 ticks from now is pulled in to 100 ticks, and one
                // already shorter is left as it is.
                nextArrowAttemptAt = now + 100L;
            }
            // still cooling down and not already on the way
            if (!going && now < nextArrowAttemptAt) {
                // An archer already on the way skips this wait, so an ongoing run keeps being
                // ticked.
                return;
            }
            // Unlike the below-half path, a failure here resets no flag or timer. The next tick
            // tries again as soon as the cooldown allows.
            if (tickAcquire(ctx, true) != Activity.Status.RUNNING) {
                if (!going) {
                    zentetraAdditions$lastResort(ctx, now, carry - arrows); // best effort
                }
                // Falls through to the core doTick, which keeps control with the few arrows left.
                return;
            }
            // hurry: drop the target and speed up
            releaseTarget(ctx);
            // Speed level II (amplifier 1) for 40 ticks, not ambient and without particles. It is
            // re-applied on every hurried tick, so it lasts as long as the run.
            npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, false));
            // Noted only when no run was under way yet, and at most once per 1200 ticks, so a long
            // run does not flood the diary.
            if (!going && now >= zentetraAdditions$nextNearlyNote) {
                zentetraAdditions$nextNearlyNote = now + 1200L;
                zentetraAdditions$note(ctx, "nearly out of arrows (" + arrows
                        + " of " + carry + "): hurrying to restock first");
                FixLog.once("Archers nearly out of arrows hurry to restock first");
            }
            cir.setReturnValue(Activity.Status.RUNNING);
        } catch (RuntimeException | LinkageError ignored) {
            // an additive fix must never break the core tick: fall through
        }
    }

    /**
     * Makes arrows for Storage when its stock is at or below
     * {@link Config#ARCHER_STOCK_BELOW} and the archer is not busy.
     */
    @Unique
    private void zentetraAdditions$stockUp(Activity.Context ctx, long now, boolean going,
                                            CallbackInfoReturnable<Activity.Status> cir) {
        NpcEntity npc = ctx.npc();
        // busy: getting arrows, fighting, rallied, or (checked once a second)
        // enemies within 24 blocks
        boolean busy = going
                || (target != null && target.isAlive())
                || RallyHorn.isRallied(npc)
                || (now % 20L == 0 && !ctx.level()
                        .getEntitiesOfClass(Mob.class,
                                npc.getBoundingBox().inflate(24.0),
                                m -> m instanceof Enemy
                                        && m.isAlive())
                        .isEmpty());
        // busy runs the enemy scan only when now is a multiple of 20. On the other nineteen ticks,
        // nearby enemies alone do not stop a running job.
        if (zentetraAdditions$stockJob != null) {
            if (busy) { // busy: stop making arrows
                zentetraAdditions$endStockUp(ctx, now);
                return;
            }
            // The job lives only in the unique field, outside fletchActivity, so it is ticked only
            // from here.
            Activity.Status s = zentetraAdditions$stockJob.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) {
                ArcherStockUp.claim(ctx, now); // keep the claim while working
                cir.setReturnValue(Activity.Status.RUNNING);
                return;
            }
            // finished or failed
            zentetraAdditions$endStockUp(ctx, now);
            return;
        }
        // 0 or less turns stocking up off
        int below = Config.ARCHER_STOCK_BELOW.get();
        // nextStock keeps checks 600 ticks apart. endStockUp also sets it, so a finished or
        // dropped job waits thirty seconds before Storage is checked again.
        if (below <= 0 || busy || now < zentetraAdditions$nextStock) {
            return;
        }
        // Set before the lookup, so a full Storage, a lost claim or a failed canMake also waits
        // thirty seconds.
        zentetraAdditions$nextStock = now + 600L;
        int stock = ArcherStockUp.storageArrows(ctx);
        // Storage still has enough, or another archer holds the claim
        if (stock > below || !ArcherStockUp.claim(ctx, now)) {
            return;
        }
        // make enough to bring Storage up to twice the threshold
        int want = below * 2 - stock;
        // Example: threshold 16 and stock 10 give want 22, which brings Storage to 32. Stock is at
        // most the threshold here, so want is never less than the threshold.
        if (!FletchArrowsActivity
                .canMake(ctx,
                        FletchArrowsActivity.Product.ARROWS,
                        want)) {
            // cannot make them: give up the claim and report it
            ArcherStockUp.release(ctx);
            ArcherStockUp.cantMake(ctx, stock, now);
            return;
        }
        // From the next tick on, the stockJob branch above ticks this job until it stops running
        // or the archer gets busy.
        zentetraAdditions$stockJob =
                FletchArrowsActivity
                        .forOrder(FletchArrowsActivity.Product.ARROWS, want, null, null);
        zentetraAdditions$note(ctx, "Storage is low on arrows (" + stock
                + "): making " + want + " for Storage");
        FixLog.once("Archers make arrows for Storage when it runs low");
        // Cancels the core tick on the start tick as well, so the archer does not pick other work
        // this tick.
        cir.setReturnValue(Activity.Status.RUNNING);
    }

    /**
     * Returns at once when there is no job, so calling it on every low-arrow tick costs nothing.
     * Otherwise it stops the job, clears it, pushes the next stock check 600 ticks out and lets go
     * of the Storage claim.
     */
    @Unique private void zentetraAdditions$endStockUp(Activity.Context ctx, long now) {
        if (zentetraAdditions$stockJob == null) {
            return;
        }
        try {
            // Any exception from stop is swallowed, so the field is still cleared and the claim
            // still released.
            zentetraAdditions$stockJob.stop(ctx);
        } catch (RuntimeException ignored) {
        }
        zentetraAdditions$stockJob = null;
        zentetraAdditions$nextStock = now + 600L;
        ArcherStockUp.release(ctx);
    }

    /**
     * Arrows lying on the ground nearby, the last resort when restocking fails.
     *
     * @return whether any arrows were found
     */
    @Unique private boolean zentetraAdditions$lastResort(Activity.Context ctx, long now,
                                                          int wanted) {
        if (now < zentetraAdditions$nextPickup) {
            return false;
        }
        zentetraAdditions$nextPickup = now + 100L; // at most every five seconds
        // Asked for the missing count, carry minus arrows. Any positive result counts as success.
        int pile = ArcherLastResort.get(ctx, wanted);
        if (pile <= 0) {
            return false;
        }
        // allow the next acquire attempt right away
        nextArrowAttemptAt = now;
        // Lets the next tickAcquire run at once instead of waiting out the cooldown.
        return true;
    }

    /**
     * Prefixes the diary's level timestamp and the ARCHER tag, so entries from these hooks read
     * alike.
     */
    @Unique private static void zentetraAdditions$note(Activity.Context ctx, String what) {
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " ARCHER " + what);
        } catch (RuntimeException ignored) {
            // a missing diary must not break the restock flow
        }
    }
}
