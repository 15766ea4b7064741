/*
 * scan runs once per village. Its first pass records at most one Fight per eligible defender: an
 * enemy that hurt him lately, else the nearest enemy hunting or crowding him, else his own target.
 * Its second pass lets each defender choose a fight through answer; a helper gets a diary line, a
 * short speed boost, and is pulled away from eating. The fights and the scan's game time are kept
 * in static maps keyed by village id, and answer and noChat treat them as current for 20 ticks.
 * Activities call foe, friend, needed, stays and runTo with their context; foe stores the chosen
 * foe in going so the next pick leans toward it.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.archer.behavior.WatchtowerDuty;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.alert.GuardThreatRules;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

/** Defender squads: defenders near a fellow defender's fight drop what they are doing and go to help. */
public final class SquadAid {

    /**
     * Records what the defenders of a village saw in the last scan.
     * @param who The defender who is fighting.
     * @param foe The mob he is fighting.
     * @param attacked  True when the mob hurt him or is going after him.
     */
    private record Fight(NpcEntity who, LivingEntity foe, boolean attacked) {}

    /**
     * Fights from the latest scan per village id; replaced whole on each scan and removed when the
     * feature is off.
     */
    private static final Map<UUID, List<Fight>> fights = new HashMap<>();
    /**
     * Game time of the latest scan per village; answer and noChat ignore a fight list more than 20
     * ticks from it.
     */
    private static final Map<UUID, Long> scannedAt = new HashMap<>();
    /**
     * Defender UUID to the UUID of the foe last returned by foe; answer takes 24 off the score of
     * a fight against that foe, which keeps a defender from switching between near-equal fights.
     */
    private static final Map<UUID, UUID> going = new HashMap<>();

    /**
     * Game time of each defender's last "going to help" diary line, which holds him to one line
     * per 200 ticks.
     */
    private static final Map<UUID, Long> told = new HashMap<>();
    /**
     * Horizontal half-width in blocks of the box searched for mobs hunting a defender; the box
     * reaches 8 blocks up and down.
     */
    private static final double HUNTED = 16.0;
    /**
     * Distance in blocks from the fighter beyond which a helper gets a speed boost.
     */
    private static final double ON_ME = 10.0;

    private SquadAid() {
    }

    static boolean on() {
        return DefenderSquads.on() && Config.on(Config.SQUAD_HELP);
    }

    /** @param mgr The village that is being looked at this tick. */
    static void scan(VillageManager mgr) {
        ServerLevel level = mgr.getLevel();
        if (level == null) return;
        UUID village = mgr.getVillageId();
        // Dropping the village's list while off leaves stays and noChat with no fight to see.
        if (!on()) {
            fights.remove(village);
            return;
        }
        long now = level.getGameTime();

        List<Fight> found = new ArrayList<>();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.isSleeping() || n.isBaby() || n.level() != level) continue;
            if (n.getProfession() == null || !n.getProfession().isDefender()) continue;
            boolean busy = DefenderSquads.busy(n);       // a busy defender only counts when he has been hit
            LivingEntity hit = n.getLastHurtByMob();
            // Counts an Enemy that hurt him within his last 100 ticks and is within 32 blocks
            // (1024 = 32²).
            if (hit instanceof Enemy && hit.isAlive() && n.tickCount - n.getLastHurtByMobTimestamp() <= 100
                    && hit.distanceToSqr(n) <= 1024.0 && !OutOfReach.blocked(hit, now)) {
                found.add(new Fight(n, hit, true));
                continue;
            }
            if (busy) continue;
            Mob hunter = null;
            // 256 = 16², so only mobs within 16 blocks count even in the box's corners; the <=
            // lets a later mob at an equal distance replace an earlier one.
            double best = 256.0;
            for (Mob mob : level.getEntitiesOfClass(Mob.class, n.getBoundingBox().inflate(HUNTED, 8, HUNTED),
                    candidate -> candidate.isAlive() && candidate instanceof Enemy
                            && (candidate.getTarget() == n || crowding(n, candidate)))) {
                double dd = mob.distanceToSqr(n);
                if (dd <= best && !OutOfReach.blocked(mob, now)) {
                    best = dd;
                    hunter = mob;
                }
            }
            if (hunter != null) {
                found.add(new Fight(n, hunter, true));
                continue;
            }
            // His own target counts last, within 16 blocks, and is recorded as not attacked, which
            // answer ranks below attacked fights.
            LivingEntity mine = n.getTarget();
            if (mine instanceof Enemy && mine.isAlive() && mine.distanceToSqr(n) <= 256.0 && !OutOfReach.blocked(mine, now)) {
                found.add(new Fight(n, mine, false));
            }
        }

        // The list is stored even when empty, with its time, so readers see that a fresh scan
        // found no fight.
        fights.put(village, found);
        scannedAt.put(village, now);
        if (found.isEmpty()) return;

        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.isSleeping() || n.level() != level) continue;
            if (m.brain() == null || n.getProfession() == null || !n.getProfession().isDefender()) continue;
            Fight f = answer(mgr, n, now);
            if (f == null) continue;
            // This runs before the busy check, so a busy defender with a fight to answer still
            // gives up his food run.
            DefenderSquads.dropFoodRun(mgr, n, now);          // a defender going to help drops his food run
            if (DefenderSquads.busy(n)) continue;
            double away = Math.sqrt(f.who().distanceToSqr(n));
            Long last = told.get(n.getUUID());
            // A game time earlier than the stored one also allows a new line, so a reset clock
            // cannot silence the diary.
            if (last == null || now - last > 200 || now < last) {
                told.put(n.getUUID(), now);
                // Past 512 entries, those older than 400 ticks are pruned.
                if (told.size() > 512) told.values().removeIf(t -> now - t > 400);
                DefenderSquads.diary(n, "SQUAD going to help " + f.who().getName().getString()
                        + " (" + f.foe().getName().getString() + ", " + (int) away + " blocks)");
                FixLog.once("Squads go to the help of a defender in a fight");
            }
            // Speed is given for 60 ticks only when he is more than 10 blocks from the fighter and
            // has no speed effect yet, so each scan does not stack or renew it.
            if (away > ON_ME && !n.hasEffect(MobEffects.MOVEMENT_SPEED)) {
                n.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true));
            }
            // A non-cleric defender eating with hunger above 20 is sent back to work.
            if (n.getProfession() != Profession.CLERIC && m.brain().currentActivity() instanceof EatActivity
                    && m.brain().needs().hunger > 20f) {
                // WorkActivity.create may give null, and a failing forceActivity is ignored;
                // either way he stays with his current activity.
                WorkActivity work = WorkActivity.create(n.getProfession());
                if (work != null) {
                    try {
                        m.brain().forceActivity(work);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }

        // going is cleared whole once it holds more than 512 entries.
        if (going.size() > 512) going.clear();
    }

    /**
     * True when a defender should not stop to chat: he is on duty at night, a fight was seen in his village
     * in the last scan, or the village is alarmed.
     * @param m       The villager who may start a chat.
     * @param current The activity he is doing.
     */
    public static boolean noChat(VillagerModel m, Activity current) {
        if (m == null || !Config.on(Config.SQUAD_NO_CHAT)) return false;
        NpcEntity n = m.puppet();
        if (n == null || n.getProfession() == null || !n.getProfession().isDefender()) return false;
        if (!(n.level() instanceof ServerLevel level)) return false;
        // A defender at work at night is kept from chatting before any village is looked up.
        if (current instanceof WorkActivity && level.isNight()) {
            FixLog.once("Defenders on duty at night don't stop to chat");
            return true;
        }
        VillageManager mgr = n.resolveVillageManager(level);
        if (mgr == null) return false;
        List<Fight> list = fights.get(mgr.getVillageId());
        Long at = scannedAt.get(mgr.getVillageId());
        boolean fight = list != null && !list.isEmpty() && at != null
                && Math.abs(level.getGameTime() - at) <= 20;   // the last scan counts for 20 ticks either way
        // With no fresh fight, an alarmed village still stops the chat.
        return fight || GuardAlertSystem.isVillageAlarmed(mgr, level);
    }

    /**
     * Clerics, mages and archers also count a mob that has a target, is within six blocks and in their
     * line of sight.
     */
    private static boolean crowding(NpcEntity n, Mob mob) {
        Profession job = n.getProfession();
        // 36 = 6²; only clerics, mages and archers use this wider rule, and the mob's target may
        // be anyone.
        return (job == Profession.CLERIC || job == Profession.MAGE || job == Profession.ARCHER)
                && mob.getTarget() != null && mob.distanceToSqr(n) <= 36.0 && n.hasLineOfSight(mob);
    }

    /** Which of the visible fights this one is going to help, or null when he is to stay put. */
    private static Fight answer(VillageManager mgr, NpcEntity npc, long now) {
        if (mgr == null || !on()) return null;
        List<Fight> list = fights.get(mgr.getVillageId());
        Long at = scannedAt.get(mgr.getVillageId());
        // A list from more than 20 ticks ago, or dated after now, is treated as no fight.
        if (list == null || list.isEmpty() || at == null || now - at > 20 || now < at) return null;
        // Example: with a maximum health of 20, a defender below 6 health answers no fight.
        if (npc.getHealth() < npc.getMaxHealth() * 0.30f) return null;   // bleeding, not helping
        try {
            if (WatchtowerDuty.isOnWatch(npc)) return null;
        } catch (RuntimeException | LinkageError ignored) {
            // treated as not on watch
        }
        int reach = Config.SQUAD_HELP_REACH.get();
        UUID mate = DefenderSquads.squadOf(npc.getNpcId());
        UUID before = going.get(npc.getUUID());
        Fight best = null;
        Fight own = null;
        double bestScore = Double.MAX_VALUE;
        // His own entry, if any, is the last fight in the list that he himself is in.
        for (Fight f : list) if (f.who() == npc) own = f;
        // A defender whose own foe is alive and within ten blocks stays with his own fight.
        if (own != null && own.foe().isAlive() && own.foe().distanceToSqr(npc) <= 10.0 * 10.0) return null;
        for (Fight f : list) {
            if (f.who() == npc || !f.foe().isAlive() || !f.who().isAlive()) continue;
            if (f.foe().level() != npc.level()) continue;
            if (EliteBounties.isSiteMob(f.foe())) continue;
            // Unless rallied, a defender does not follow a fighter that EliteBounties.mayBeOffMap
            // flags.
            if (!RallyHorn.isRallied(npc) && EliteBounties.mayBeOffMap(f.who())) continue;
            if (own != null && own.foe() != f.foe()) {
                // Two fights at once: a fight where the other was attacked comes before an own fight where
                // he was not; between equals the lower id decides, so every defender uses the same order.
                boolean prior = own.attacked() != f.attacked()
                        ? !own.attacked()
                        : f.who().getUUID().compareTo(npc.getUUID()) <= 0;
                // Example: own not attacked and other attacked gives prior = true; own attacked
                // and other not gives false, so he skips it.
                if (!prior) continue;
            }
            boolean squad = mate != null && mate.equals(DefenderSquads.squadOf(f.who().getNpcId()));
            double dd = f.who().distanceToSqr(npc);
            // A fight outside his squad must be within reach, and an unattacked one is skipped
            // when that fighter belongs to any squad.
            if (!squad && (dd > (double) reach * reach || (!f.attacked() && DefenderSquads.squadOf(f.who().getNpcId()) != null))) {
                continue;
            }
            // Lower is better. A squadmate attacked 12 blocks away scores 12; an unattacked
            // non-squad fight at 12 blocks scores 1312; the foe picked last time takes 24 off.
            double score = (squad ? 0 : 1000) + (f.attacked() ? 0 : 300) + Math.sqrt(dd) - (f.foe().getUUID().equals(before) ? 24 : 0);
            if (score < bestScore) {
                bestScore = score;
                best = f;
            }
        }
        return best;
    }

    /** The mob this defender should go after to help in a fight, or null. */
    public static LivingEntity foe(VillageManager mgr, NpcEntity npc, long now) {
        Fight f = answer(mgr, npc, now);
        if (f == null) {
            // With no fight to answer, the remembered foe is forgotten, so no later pick is biased
            // toward it.
            going.remove(npc.getUUID());
            return null;
        }
        LivingEntity foe = f.foe();
        // Only a foe that is in reach, not given up on, hostile for a guard and on the village map is chased.
        if (OutOfReach.blocked(foe, now)) return null;
        if (GuardAlertSystem.isGivenUp(npc, foe, now)) return null;
        if (!GuardThreatRules.isHostileMonsterForGuard(npc, foe)) return null;
        // The foe must be on the village map per StrayDefenders.onMap, and a rallied defender also
        // drops a foe that StrayDefenders.tooFarToChase rejects.
        if (!StrayDefenders.onMap(mgr, foe.blockPosition())) return null;
        if (RallyHorn.isRallied(npc) && StrayDefenders.tooFarToChase(mgr, npc, foe)) return null;
        going.put(npc.getUUID(), foe.getUUID());     // the next pick favours the same foe
        return foe;
    }

    /** The defender this one goes to help, or null. */
    public static NpcEntity friend(VillageManager mgr, NpcEntity npc, long now) {
        Fight f = answer(mgr, npc, now);
        if (f == null) return null;
        // A rallied defender gets no fighter to follow, though foe may still give him a mob.
        return RallyHorn.isRallied(npc) ? null : f.who();
    }

    public static boolean needed(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        // Clerics and sleeping defenders are never sent to help through this check.
        if (npc == null || npc.isSleeping() || npc.getProfession() == Profession.CLERIC) return false;
        return answer(ctx.mgr(), npc, ctx.level().getGameTime()) != null;
    }

    /** True when the monster is the foe in a fight of this defender or of one of his squad. */
    public static boolean stays(Activity.Context ctx, LivingEntity monster) {
        if (monster == null) return false;
        NpcEntity npc = ctx.npc();
        // Nothing is found when the feature is off, the context has no village, or no scan has
        // stored a list.
        List<Fight> list = on() && ctx.mgr() != null ? fights.get(ctx.mgr().getVillageId()) : null;
        if (list == null) return false;
        UUID mate = DefenderSquads.squadOf(npc.getNpcId());
        for (Fight f : list) {
            // Matches by identity: the monster must be the foe in his own fight or in a
            // squadmate's.
            if (f.foe() == monster && (f.who() == npc || (mate != null && mate.equals(DefenderSquads.squadOf(f.who().getNpcId()))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A spot beside the best nearby defender to run to, away from the mob, or null when there is none or
     * he is already within five blocks. Defenders lying in the direction of the mob are skipped.
     */
    public static BlockPos runTo(Activity.Context ctx, LivingEntity from) {
        if (!on() || from == null) return null;
        NpcEntity npc = ctx.npc();
        UUID mate = DefenderSquads.squadOf(npc.getNpcId());
        NpcEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity o = m.puppet();
            if (o == null || o == npc || !o.isAlive() || o.isSleeping() || o.level() != npc.level()) continue;
            Profession job = o.getProfession();
            // Guards and captains count as melee; archers and mages as ranged; every other job is
            // skipped.
            boolean melee = job == Profession.GUARD || job == Profession.CAPTAIN;
            if (!melee && job != Profession.ARCHER && job != Profession.MAGE) continue;
            // Outside the squad only guards and captains at work count.
            boolean squad = mate != null && mate.equals(DefenderSquads.squadOf(m.npcId));
            if (!squad && (!melee || m.brain() == null || !(m.brain().currentActivity() instanceof WorkActivity))) continue;
            double dist = Math.sqrt(o.distanceToSqr(npc));
            // A squadmate may be up to 64 blocks away, anyone else up to 48.
            if (dist > (squad ? 64 : 48)) continue;
            // Skip defenders that lie roughly in the direction of the mob.
            double fx = from.getX() - npc.getX(), fz = from.getZ() - npc.getZ();
            double ox = o.getX() - npc.getX(), oz = o.getZ() - npc.getZ();
            double dot = fx * ox + fz * oz, len = Math.sqrt((fx * fx + fz * fz) * (ox * ox + oz * oz));
            // dot / len is the cosine of the horizontal angle between the mob and the defender;
            // above 0.7 means within about 45 degrees of the mob, so that defender is skipped.
            if (len > 1e-4 && dot / len > 0.7) continue;
            // Example: a squadmate archer 20 blocks away scores 44, a non-squad guard 20 blocks
            // away scores 36, so the guard wins.
            double score = dist + (squad ? 0 : 16) + (melee ? 0 : 24);   // squad first, then melee, then ranged
            if (score < bestScore) {
                bestScore = score;
                best = o;
            }
        }
        // 25 = 5²: a chosen defender within five blocks means there is nowhere to run.
        if (best == null || best.distanceToSqr(npc) <= 25.0) return null;
        double dx = best.getX() - npc.getX(), dz = best.getZ() - npc.getZ();
        // The 0.001 floor avoids division by zero when both stand at the same x and z.
        double l = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        for (int back = 3; back >= 1; back--) {   // a standable spot up to three blocks beyond him, on his far side
            // The offset runs along the line from him to the chosen defender and past it, putting
            // the spot on the side of that defender away from him.
            BlockPos at = BlockPos.containing(best.getX() + dx / l * back, best.getY(), best.getZ() + dz / l * back);
            // Heights one above, level, one below and two below the spot are tried in that order.
            for (int dy = 1; dy >= -2; dy--) if (StandSpots.standable(ctx.level(), at.above(dy))) return at.above(dy);
        }
        // With no standable spot found, the chosen defender's own block is used.
        return best.blockPosition();
    }
}
