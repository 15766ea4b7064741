/*
 * Adjusts the guard alert system's chosen target after findBestTargetForGuard returns, running a
 * fixed chain of checks whose order matters. Bounty-site mobs are dropped first, then a squad aid
 * foe may take over, then unreachable, too-far and out-of-range archer targets are swapped or
 * dropped, crowded targets are spread out, and a distant non-raider may yield to the squad's
 * shared target. Each step reads and may replace the local got and the callback's return value,
 * and every drop also calls GuardAlertSystem.clearTarget with the guard's id and the old target's
 * UUID. The other two injections only let SquadAid keep a guard on its target, and every failure
 * leaves the original result.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.DefenderSquads;
import net.zentetra.additions.EliteBounties;
import net.zentetra.additions.OutOfReach;
import net.zentetra.additions.SquadAid;
import net.zentetra.additions.StrayDefenders;
import net.zentetra.additions.TargetSpread;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the target a guard picks: squad aid, unreachable or far targets,
 * archer range, crowding and the squad's shared target.
 */
@Mixin(value = GuardAlertSystem.class, remap = false)
abstract class SquadTargetMixin {

    /**
     * Runs at RETURN with require = 0, so if the target method cannot be found the injection is
     * skipped and guards keep the unmodified pick.
     */
    @Inject(method = "findBestTargetForGuard", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$squadFight(Activity.Context ctx, CallbackInfoReturnable<GuardAlertSystem.GuardTarget> cir) {
        try {
            NpcEntity npc = ctx.npc();
            // Game time is read once, so every check and every note call below uses the same tick
            // value.
            long now = ctx.level().getGameTime();
            // May be null when the original search found nothing; every later step checks both for
            // a null target and for a null entity inside it.
            GuardAlertSystem.GuardTarget got = cir.getReturnValue();
            // Guards leave mobs that belong to a bounty site alone.
            if (got != null && got.entity() != null && EliteBounties.isSiteMob(got.entity())) {
                GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), got.entity().getUUID());
                cir.setReturnValue(null);
                return;
            }
            // A non-null foe from SquadAid overrides all the later steps, unless the guard already
            // holds a target that is near the guard or near that foe.
            LivingEntity aid = SquadAid.foe(ctx.mgr(), npc, now);
            if (aid != null) {
                LivingEntity mine = got == null ? null : got.entity();
                // The squad's foe takes over when this guard's own target is
                // both far from the guard and far from that foe.
                if (mine != null && mine != aid
                        && mine.distanceToSqr(npc) > 64.0
                        && mine.distanceToSqr(aid) > 100.0) {
                    // With squared distances, 64.0 is 8 blocks and 100.0 is 10 blocks. A target 9
                    // blocks from the guard and 12 from the foe (81 > 64, 144 > 100) is cleared
                    // here, while one 7 blocks from the guard (49) is kept.
                    GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), mine.getUUID());
                    mine = null;
                }
                // mine is null here either because there was no pick or because it was just
                // cleared. The foe is then recorded with both trackers and returned, skipping
                // every later check.
                if (mine == null || mine == aid) {
                    TargetSpread.note(npc, aid, now);
                    DefenderSquads.noteTarget(npc, aid, now);
                    cir.setReturnValue(new GuardAlertSystem.GuardTarget(
                            aid, aid.blockPosition(), npc.blockPosition(), true));
                    return;
                }
                // Otherwise the guard keeps its own nearby target.
            }
            // An unreachable target is swapped for a free one nearby, or dropped.
            if (got != null && got.entity() != null && OutOfReach.blocked(got.entity(), now)) {
                // The filter rejects candidates that are unreachable, given up by this guard, or
                // too far to chase. If none qualifies, the result becomes null and the method
                // returns with no target.
                LivingEntity near = TargetSpread.freeNear(npc, now,
                        m -> !OutOfReach.blocked(m, now)
                                && !GuardAlertSystem.isGivenUp(npc, m, now)
                                && !OutOfReach.blocked(m, now)
                                && !StrayDefenders.tooFarToChase(ctx, m));
                // The blocked target is cleared whether or not a replacement was found.
                GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), got.entity().getUUID());
                got = near == null ? null : new GuardAlertSystem.GuardTarget(
                        near, near.blockPosition(), npc.blockPosition(), true);
                // A replacement goes on through the later checks, so it can still be dropped for
                // distance or swapped for crowding.
                cir.setReturnValue(got);
                if (got == null) {
                    return;
                }
            }
            // Drop a target that is too far to chase.
            if (got != null && got.entity() != null && StrayDefenders.tooFarToChase(ctx, got.entity())) {
                GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), got.entity().getUUID());
                cir.setReturnValue(null);
                return;
            }
            // Drop a target that is too far to send this guard to.
            if (got != null && got.entity() != null && StrayDefenders.tooFarToSend(
                    ctx.mgr(), npc, got.entity(), now)) {
                GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), got.entity().getUUID());
                cir.setReturnValue(null);
                return;
            }
            // An archer swaps a target beyond 32 blocks for a closer free one.
            if (got != null && got.entity() != null && npc.getProfession() == Profession.ARCHER
                    && got.entity().distanceToSqr(npc) > 1024.0) {
                // Candidates must lie within the same 32 blocks (1024 squared) and pass the usual
                // reachability, given-up and chase-distance filters.
                LivingEntity near = TargetSpread.freeNear(npc, now,
                        m -> m.distanceToSqr(npc) <= 1024.0
                                && !GuardAlertSystem.isGivenUp(npc, m, now)
                                && !OutOfReach.blocked(m, now)
                                && !StrayDefenders.tooFarToChase(ctx, m));
                // A raider stays marked; anything else is let go.
                if (!StrayDefenders.isRaider(ctx.mgr(), got.entity())) {
                    GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), got.entity().getUUID());
                }
                got = near == null ? null : new GuardAlertSystem.GuardTarget(
                        near, near.blockPosition(), npc.blockPosition(), true);
                cir.setReturnValue(got);
                if (got == null) {
                    return;
                }
            }
            // Too many guards on this target: switch to a free one if there is one.
            if (got != null && got.entity() != null && TargetSpread.crowded(npc, got.entity(), now)) {
                // Unlike the steps above, the crowded target is not cleared. It stays the result
                // when no other free target exists, so the guard keeps a crowded target rather
                // than getting none.
                LivingEntity other = TargetSpread.freeNear(npc, now, m ->
                        !GuardAlertSystem.isGivenUp(npc, m, now)
                                && !OutOfReach.blocked(m, now)
                                && !StrayDefenders.tooFarToChase(ctx, m));
                if (other != null) {
                    got = new GuardAlertSystem.GuardTarget(other, other.blockPosition(),
                            npc.blockPosition(), true);
                }
                cir.setReturnValue(got);
            }
            // A distant target that is not a raider gives way to the squad's
            // shared target when that one lies well apart from it.
            if (got != null && got.entity() != null
                    && got.entity().distanceToSqr(npc) > 100.0
                    && !StrayDefenders.isRaider(ctx.mgr(), got.entity())) {
                LivingEntity squad = DefenderSquads.sharedTarget(npc, now);
                // 100.0 is 10 blocks and 256.0 is 16 blocks. A non-raider 12 blocks from the guard
                // (144 > 100) yields to a shared target 20 blocks from it (400 > 256), if the
                // shared target passes the reachability, given-up and chase filters.
                if (squad != null && squad != got.entity()
                        && squad.distanceToSqr(got.entity()) > 256.0
                        && !OutOfReach.blocked(squad, now)
                        && !GuardAlertSystem.isGivenUp(npc, squad, now)
                        && !StrayDefenders.tooFarToChase(ctx, squad)) {
                    GuardAlertSystem.clearTarget(ctx, npc.getNpcId(), got.entity().getUUID());
                    got = new GuardAlertSystem.GuardTarget(
                            squad, squad.blockPosition(), npc.blockPosition(), true);
                    cir.setReturnValue(got);
                }
            }
            // Any surviving target is recorded with both TargetSpread and DefenderSquads before
            // returning. The fallback below records only with TargetSpread.
            if (got != null && got.entity() != null) {
                TargetSpread.note(npc, got.entity(), now);
                DefenderSquads.noteTarget(npc, got.entity(), now);
                return;
            }
            // Reached only when no target survived, so the return value here is null or a
            // GuardTarget without an entity.
            LivingEntity shared = DefenderSquads.sharedTarget(npc, now);
            // Without a target of its own, the guard takes the squad's shared
            // target unless it is unreachable, given up, too far or crowded.
            if (shared == null
                    || OutOfReach.blocked(shared, now)
                    || GuardAlertSystem.isGivenUp(npc, shared, now)
                    || StrayDefenders.tooFarToChase(ctx, shared)
                    || TargetSpread.crowded(npc, shared, now)) {
                return;
            }
            TargetSpread.note(npc, shared, now);
            cir.setReturnValue(new GuardAlertSystem.GuardTarget(
                    shared, shared.blockPosition(), npc.blockPosition(), true));
        } catch (RuntimeException | LinkageError e) {
            // Keep the result as it stands.
        }
    }

    /** Lets a guard keep a target that SquadAid says it should stay on. */
    @Inject(method = "mayKeepTarget", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$stays(Activity.Context ctx, LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Only turns a refusal into a keep. A true result is never changed, and SquadAid.stays
            // is asked only when the original answer was false.
            if (!cir.getReturnValueZ() && SquadAid.stays(ctx, target)) {
                cir.setReturnValue(true);
            }
        } catch (RuntimeException | LinkageError e) {
            // Keep the original result.
        }
    }

    /** A less loaded threat does not pull a guard off a target it should stay on. */
    @Inject(method = "hasLessLoadedThreat", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$staysToo(Activity.Context ctx, LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The mirror of the keep rule: only a true result is overturned, to false. Together
            // the two hooks let SquadAid hold a guard on its target against both checks.
            if (cir.getReturnValueZ() && SquadAid.stays(ctx, target)) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError e) {
            // Keep the original result.
        }
    }
}
