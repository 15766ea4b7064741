// Stand-in for the host villages mod: GuardAlertSystem (village alarms, threats, defender assignments and teams, held in
// maps; the defenders' watch of the village's land, which sounds the alarm only for a monster seen near a villager who
// doesn't fight or hurting one; a team of the defenders that may join sent after such a monster; their plain fight:
// take the target and go for it, over the walk graph where the route reaches it, else straight; a target not within
// reach for ten seconds is given up for as long).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.alert.GuardThreatRules;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class GuardAlertSystem {
    /** Village id -> (monster id -> threat). */
    private static final Map<UUID, Map<UUID, Threat>> THREATS_BY_VILLAGE = new ConcurrentHashMap<>();
    /** Defender id -> the monster it was sent after. */
    private static final Map<UUID, UUID> GUARD_ASSIGNMENTS = new ConcurrentHashMap<>();
    /** Village id -> game time the alarm runs until. */
    private static final Map<UUID, Long> VILLAGE_ALARM_UNTIL = new ConcurrentHashMap<>();
    /** Defender id -> game time its own alert runs until. */
    private static final Map<UUID, Long> ALERT_UNTIL = new ConcurrentHashMap<>();
    /** Defender id -> (monster id -> game time it gave up until). */
    private static final Map<UUID, Map<UUID, Long>> GIVEN_UP = new ConcurrentHashMap<>();

    /** Defender id -> its target and the game time it last had it within reach (or took it). */
    private static final Map<UUID, Reach> IN_REACH = new ConcurrentHashMap<>();

    public static final int ALARM_TICKS = 1200;
    public static final int ALERT_TICKS = 200;
    /** Ticks a defender goes for a target without getting within reach before it gives it up, and for how long. */
    public static final int REACH_TICKS = 200;
    /** How near (in three dimensions) a defender must be to hit. */
    public static final double REACH = 2.0;

    private GuardAlertSystem() {}

    /** A monster a village knows about. */
    static final class Threat {
        private final UUID monsterId;
        private BlockPos monsterPos;
        private long hurtPeopleUntil;
        private long damageConfirmedUntil;

        Threat(UUID monsterId, BlockPos monsterPos) { this.monsterId = monsterId; this.monsterPos = monsterPos; }
    }

    /** A defender taking part in a team plan. */
    static final class Member {
        private final NpcEntity npc;

        Member(NpcEntity npc) { this.npc = npc; }
    }

    /** Defenders sent together after one monster. */
    static final class TeamPlan {
        private final LivingEntity monster;
        private final List<Member> members = new ArrayList<>();

        TeamPlan(LivingEntity monster) { this.monster = monster; }
    }

    /** A defender's target and when it last had it within reach. */
    private record Reach(UUID foe, long at) {}

    /** What a guard should fight, where it is, where the guard stood, and whether the alarm sent it. */
    public record GuardTarget(LivingEntity entity, BlockPos targetPos, BlockPos guardPos, boolean alarm) {}

    public static boolean isVillageAlarmed(VillageManager mgr, ServerLevel level) {
        Long until = VILLAGE_ALARM_UNTIL.get(mgr.getVillageId());
        return until != null && until > level.getGameTime();
    }

    public static void soundAlarm(VillageManager mgr, ServerLevel level) {
        VILLAGE_ALARM_UNTIL.merge(mgr.getVillageId(), level.getGameTime() + ALARM_TICKS, Math::max);
    }

    public static void keepAlert(NpcEntity npc, long now) {
        ALERT_UNTIL.merge(npc.getNpcId(), now + ALERT_TICKS, Math::max);
    }

    public static boolean isOnAlert(NpcEntity npc) {
        Long until = ALERT_UNTIL.get(npc.getNpcId());
        return until != null && until > npc.level().getGameTime();
    }

    public static boolean isGivenUp(NpcEntity npc, LivingEntity monster, long now) {
        Map<UUID, Long> m = GIVEN_UP.get(npc.getNpcId());
        Long until = m == null ? null : m.get(monster.getUUID());
        return until != null && until > now;
    }

    /** The defender stops chasing a monster it cannot reach, for retryTicks. */
    static void giveUpUnreachable(Activity.Context ctx, UUID defender, LivingEntity monster, int retryTicks) {
        GIVEN_UP.computeIfAbsent(defender, k -> new HashMap<>())
                .put(monster.getUUID(), ctx.level().getGameTime() + retryTicks);
        GUARD_ASSIGNMENTS.remove(defender, monster.getUUID());
    }

    /** Drops a defender's assignment to that monster (any monster when null). */
    public static void clearTarget(Activity.Context ctx, UUID defender, UUID monster) {
        if (monster == null) GUARD_ASSIGNMENTS.remove(defender);
        else GUARD_ASSIGNMENTS.remove(defender, monster);
    }

    /** Records a monster seen or felt by a villager; unless quiet, it sounds the alarm and a team is sent after it. */
    public static void reportThreat(VillageManager mgr, ServerLevel level, NpcEntity npc, LivingEntity monster,
                                    boolean quiet, boolean damage) {
        long now = level.getGameTime();
        Threat t = THREATS_BY_VILLAGE.computeIfAbsent(mgr.getVillageId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(monster.getUUID(), id -> new Threat(id, monster.blockPosition()));
        t.monsterPos = monster.blockPosition();
        if (damage) {
            t.hurtPeopleUntil = now + ALARM_TICKS;
            t.damageConfirmedUntil = now + ALARM_TICKS;
        }
        if (quiet) return;
        soundAlarm(mgr, level);
        sendTeam(mgr, level, monster, now);
    }

    /** A team after the monster: each of the village's defenders that may join is sent after it and put on alert. */
    static void sendTeam(VillageManager mgr, ServerLevel level, LivingEntity monster, long now) {
        TeamPlan plan = new TeamPlan(monster);
        for (NpcEntity d : defenders(mgr)) {
            Member m = new Member(d);
            if (!mayJoin(mgr, level, m, plan, now, d.distanceToSqr(monster) <= SEEN * SEEN)) continue;
            plan.members.add(m);
            GUARD_ASSIGNMENTS.put(d.getNpcId(), monster.getUUID());
            keepAlert(d, now);
        }
    }

    /** The village's known monsters that are loaded and alive. */
    public static List<LivingEntity> monstersInTown(VillageManager mgr, ServerLevel level) {
        List<LivingEntity> out = new ArrayList<>();
        Map<UUID, Threat> threats = THREATS_BY_VILLAGE.get(mgr.getVillageId());
        if (threats == null) return out;
        for (Threat t : threats.values()) {
            Entity e = level.getEntity(t.monsterId);
            if (e instanceof LivingEntity le && le.isAlive()) out.add(le);
        }
        return out;
    }

    /** How near a villager who doesn't fight a monster is seen by it (blocks). */
    public static final double SEEN = 8.0;

    /** The village's Guards, Captains and Archers that are loaded and alive. */
    static List<NpcEntity> defenders(VillageManager mgr) {
        List<NpcEntity> defenders = new ArrayList<>();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && (n.getProfession().isGuardLike() || n.getProfession() == Profession.ARCHER)) defenders.add(n);
        }
        return defenders;
    }

    /**
     * Once a second: a monster on the village's land within {@link #SEEN} blocks of a villager who doesn't fight is
     * reported by that villager, which sounds the alarm; else one that a Guard, Captain or Archer counts as a foe is
     * reported quietly (the defenders know of it).
     */
    public static void watch(VillageManager mgr, ServerLevel level) {
        List<NpcEntity> defenders = defenders(mgr);
        for (Entity e : level.getEntities((Entity) null, mgr.borderBounds(), e -> e instanceof Enemy && e instanceof LivingEntity && e.isAlive())) {
            NpcEntity seer = seenBy(mgr, e);
            if (seer != null) {
                reportThreat(mgr, level, seer, (LivingEntity) e, false, false);
                continue;
            }
            for (NpcEntity d : defenders) {
                if (!GuardThreatRules.isHostileMonsterForGuard(d, e)) continue;
                reportThreat(mgr, level, d, (LivingEntity) e, true, false);
                break;
            }
        }
    }

    /** A villager of the village who doesn't fight and is within SEEN blocks of the monster, or null. */
    private static NpcEntity seenBy(VillageManager mgr, Entity monster) {
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && !n.getProfession().isDefender() && n.distanceToSqr(monster) <= SEEN * SEEN) return n;
        }
        return null;
    }

    /**
     * The defender's plain fight: the foe becomes its target (the game's LivingChangeTargetEvent) and it goes for it, on a
     * route over the village's walk graph, or straight where no route reaches the foe. A foe it has not had within reach
     * for REACH_TICKS is given up (giveUpUnreachable) for as long.
     */
    public static void engage(Activity.Context ctx, LivingEntity foe) {
        NpcEntity npc = ctx.npc();
        long now = ctx.level().getGameTime();
        if (npc.getTarget() != foe) npc.setTarget(foe);
        if (foe == null) {
            IN_REACH.remove(npc.getNpcId());
            return;
        }
        Reach r = IN_REACH.get(npc.getNpcId());
        if (r == null || !r.foe().equals(foe.getUUID()) || npc.distanceToSqr(foe) <= REACH * REACH)
            IN_REACH.put(npc.getNpcId(), new Reach(foe.getUUID(), now));
        else if (now - r.at() > REACH_TICKS) {
            IN_REACH.remove(npc.getNpcId());
            giveUpUnreachable(ctx, npc.getNpcId(), foe, REACH_TICKS);
            npc.setTarget(null);
            ctx.model().stopMoving();
            return;
        }
        VillagerModel m = ctx.model();
        BlockPos at = foe.blockPosition();
        if (at.equals(m.moveGoal())) return;
        if (!m.requestMoveTo(ctx.mgr().getGraph(), at, 0.8F)) {
            m.stopMoving();
            npc.getNavigation().moveTo(foe, 0.8);
        }
    }

    static boolean hasEmergencyForGuard(Activity.Context ctx) { return isVillageAlarmed(ctx.mgr(), ctx.level()); }

    /** The nearest known monster this guard counts as a foe and has not given up on; with none, it has no assignment. */
    public static GuardTarget findBestTargetForGuard(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        long now = ctx.level().getGameTime();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity m : monstersInTown(ctx.mgr(), ctx.level())) {
            if (isGivenUp(npc, m, now) || !GuardThreatRules.isHostileMonsterForGuard(npc, m)) continue;
            double d = m.blockPosition().distSqr(npc.blockPosition());
            if (d < bestD) { bestD = d; best = m; }
        }
        if (best == null) {
            GUARD_ASSIGNMENTS.remove(npc.getNpcId());
            return null;
        }
        GUARD_ASSIGNMENTS.put(npc.getNpcId(), best.getUUID());
        return new GuardTarget(best, best.blockPosition(), npc.blockPosition(), isVillageAlarmed(ctx.mgr(), ctx.level()));
    }

    static boolean mayKeepTarget(Activity.Context ctx, LivingEntity target) {
        return target != null && target.isAlive() && !isGivenUp(ctx.npc(), target, ctx.level().getGameTime());
    }

    /** True when another known monster has fewer defenders sent after it than this one. */
    static boolean hasLessLoadedThreat(Activity.Context ctx, LivingEntity target) {
        Map<UUID, Integer> load = new HashMap<>();
        for (UUID m : GUARD_ASSIGNMENTS.values()) load.merge(m, 1, Integer::sum);
        int mine = load.getOrDefault(target.getUUID(), 0);
        for (LivingEntity m : monstersInTown(ctx.mgr(), ctx.level()))
            if (!m.getUUID().equals(target.getUUID()) && load.getOrDefault(m.getUUID(), 0) + 1 < mine) return true;
        return false;
    }

    /** Whether a defender may join a team plan: close by, or within 48 blocks of the monster. */
    static boolean mayJoin(VillageManager mgr, ServerLevel level, Member member, TeamPlan plan, long now, boolean closeBy) {
        if (member.npc == null || !member.npc.isAlive() || plan.monster == null) return false;
        return closeBy || member.npc.blockPosition().distSqr(plan.monster.blockPosition()) <= 48 * 48;
    }
}
