/*
 * Defenders come home. onMap tells whether a spot lies on the village's land, and fromTown how far
 * a spot is from the nearest building door or item frame, or the bell. tick runs every 20 server
 * ticks: a Guard, Captain, Archer, Mage or Cleric further than STRAY_FAR blocks from town (and not
 * rallied, out on an elite hunt, in a squad's hands or on a starving run) drops what it is doing and
 * is taken over; run then walks it to the bell, and after STRAY_SECONDS of walking it is brought
 * back to the bell. The strays map is keyed by NPC id. tooFarToChase drops monsters further than
 * STRAY_CHASE from town unless one is within 4 blocks; tooFarToSend and maySend keep a defender
 * from being sent after a far monster that someone is already on or a nearer fighter can take.
 * Raiders are always chased.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Defenders that stray too far from the village head back to the bell, and far monsters aren't chased. */
public final class StrayDefenders {

    private StrayDefenders() {}

    /** A monster this close to the defender (4 blocks, squared) is fought wherever it is. */
    private static final double RIGHT_ON = 16.0;

    /** One defender walking home. */
    private static final class Stray {
        final UUID village;
        final long since;
        MoveActivity move;
        long retryAt;

        Stray(UUID village, long since) {
            this.village = village;
            this.since = since;
        }
    }

    /** NPC id -> its walk home. */
    private static final Map<UUID, Stray> strays = new HashMap<>();

    private static int ticks;

    static boolean on() {
        return Config.on(Config.STRAY_HOME_ON);
    }

    // ---------------------------------------------------------------- the map

    /** Is this spot on the village's land? */
    public static boolean onMap(VillageManager mgr, BlockPos pos) {
        if (mgr == null || pos == null) return false;
        try {
            return mgr.contains(pos);
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Defenders home: couldn't read the village's land (" + e + ")");
            return true;
        }
    }

    /** Blocks from this spot to the nearest building (its door or frame) or the bell. */
    public static double fromTown(VillageManager mgr, BlockPos pos) {
        if (mgr == null || pos == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        BlockPos bell = mgr.getBellPos();
        if (bell != null) best = bell.distSqr(pos);
        for (Building b : mgr.getBuildings()) {
            if (!b.isValid()) continue;
            BlockPos d = b.getDoorPos();
            if (d != null) best = Math.min(best, d.distSqr(pos));
            BlockPos f = b.getItemFramePos();
            if (f != null) best = Math.min(best, f.distSqr(pos));
        }
        return best == Double.MAX_VALUE ? best : Math.sqrt(best);
    }

    /** Is this monster one of the village's raid? */
    public static boolean isRaider(VillageManager mgr, LivingEntity e) {
        if (mgr == null || e == null) return false;
        try {
            var raids = mgr.raids();
            return raids != null && raids.inProgress() && raids.isRaider(e);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    // ---------------------------------------------------------------- chasing and sending

    /** Too far from town to chase. */
    public static boolean tooFarToChase(Activity.Context ctx, LivingEntity m) {
        return ctx != null && tooFarToChase(ctx.mgr(), ctx.npc(), m);
    }

    /** Too far from town to chase: further than STRAY_CHASE blocks from every building and the bell,
     *  and not right on the defender. Raiders, and the hunt a rallied defender is out on, are chased. */
    public static boolean tooFarToChase(VillageManager mgr, NpcEntity npc, LivingEntity m) {
        if (!on() || mgr == null || npc == null || m == null) return false;
        if (m.distanceToSqr(npc) <= RIGHT_ON) return false;
        if (isRaider(mgr, m)) return false;
        if (RallyHorn.isRallied(npc) && EliteBounties.mayBeOffMap(npc)) return false;
        return fromTown(mgr, m.blockPosition()) > DefenderSquads.cfg(Config.STRAY_CHASE, 32);
    }

    /** Too far to send this defender: further than SEND_REACH from him while someone is on it or a
     *  fighter on duty is that near it. */
    public static boolean tooFarToSend(VillageManager mgr, NpcEntity npc, LivingEntity m, long now) {
        if (mgr == null || npc == null || m == null) return false;
        return !withinReach(mgr, npc, m) && othersCover(mgr, npc, m);
    }

    /** May this defender join a team after this monster? Not when it is too far from town to chase,
     *  nor when it is far from him while the team already has members or a nearer fighter. */
    public static boolean maySend(VillageManager mgr, NpcEntity npc, LivingEntity monster, boolean manned, long now) {
        if (mgr == null || npc == null || monster == null) return true;
        if (tooFarToChase(mgr, npc, monster)) return false;
        if (withinReach(mgr, npc, monster)) return true;
        return !manned && !othersCover(mgr, npc, monster);
    }

    /** The monster may be sent after from anywhere: no reach set, a raider, or within SEND_REACH of him. */
    private static boolean withinReach(VillageManager mgr, NpcEntity npc, LivingEntity m) {
        int reach = DefenderSquads.cfg(Config.SEND_REACH, 64);
        return reach <= 0 || isRaider(mgr, m) || m.distanceToSqr(npc) <= (double) reach * reach;
    }

    /** Someone else has the far monster: it isn't after him, and another defender on duty fights it or is within SEND_REACH of it. */
    private static boolean othersCover(VillageManager mgr, NpcEntity npc, LivingEntity m) {
        // Whoever it is after fights it wherever it stands.
        if (m instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == npc) return false;
        double reach = DefenderSquads.cfg(Config.SEND_REACH, 64);
        for (VillagerModel vm : mgr.getVillagers()) {
            NpcEntity o = vm.puppet();
            if (o == null || o == npc || !o.isAlive() || o.isSleeping() || o.level() != npc.level()) continue;
            if (o.getProfession() == null || !o.getProfession().isDefender()) continue;
            if (o.getTarget() == m || o.distanceToSqr(m) <= reach * reach) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- coming home

    /** Is this defender being walked home? */
    public static boolean controls(UUID npcId) {
        return npcId != null && strays.containsKey(npcId);
    }

    /** One tick of the walk home: true while the walk drives the brain. */
    public static boolean run(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        Stray s = strays.get(npc.getNpcId());
        if (s == null) return false;
        try {
            VillageManager mgr = ctx.mgr();
            BlockPos bell = mgr.getBellPos();
            long now = ctx.level().getGameTime();
            if (bell == null || RallyHorn.isRallied(npc)) {
                end(ctx, s, null);
                return false;
            }
            // Home: on the land and within half the stray distance of town.
            if (onMap(mgr, npc.blockPosition()) && fromTown(mgr, npc.blockPosition()) <= DefenderSquads.cfg(Config.STRAY_FAR, 48) / 2.0) {
                end(ctx, s, "HOME back in the village");
                return false;
            }
            if (now - s.since > DefenderSquads.cfg(Config.STRAY_SECONDS, 45) * 20L) {
                npc.teleportTo(bell.getX() + 0.5, bell.getY() + 1, bell.getZ() + 0.5);
                npc.resetFallDistance();
                end(ctx, s, "HOME still lost after " + DefenderSquads.cfg(Config.STRAY_SECONDS, 45) + " seconds: brought back to the bell");
                FixLog.once("Lost defenders are brought back to the bell");
                return true;
            }
            if (now < s.retryAt) return true;
            if (s.move == null) s.move = new MoveActivity(bell, 0.72f);
            Activity.Status st = s.move.tickOuter(ctx);
            if (st != Activity.Status.RUNNING) {
                s.move.stop(ctx);
                s.move = null;
                if (st == Activity.Status.FAILED) s.retryAt = now + 40;
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Defenders home: the walk home failed (" + e + ")");
            strays.remove(npc.getNpcId());
            return false;
        }
    }

    private static void end(Activity.Context ctx, Stray s, String line) {
        strays.remove(ctx.npc().getNpcId());
        if (s.move != null) {
            try { s.move.stop(ctx); } catch (RuntimeException ignored) {}
        }
        if (line != null) DefenderSquads.diary(ctx.npc(), line);
    }

    public static void tick(MinecraftServer server) {
        if (++ticks < 20) return;
        ticks = 0;
        if (!on()) {
            strays.clear();
            return;
        }
        // Forget walks whose villager is gone.
        for (Iterator<Map.Entry<UUID, Stray>> it = strays.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Stray> e = it.next();
            VillageManager mgr = VillageManagerRegistry.get(server).get(e.getValue().village);
            NpcEntity n = mgr == null ? null : DefenderSquads.puppet(mgr, e.getKey());
            if (mgr == null || mgr.getModel(e.getKey()) == null || (n != null && !n.isAlive())) it.remove();
        }
        int far = DefenderSquads.cfg(Config.STRAY_FAR, 48);
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null || mgr.getBellPos() == null) continue;
            long now = level.getGameTime();
            for (VillagerModel m : mgr.getVillagers()) {
                try {
                    NpcEntity npc = m.puppet();
                    if (npc == null || !npc.isAlive() || npc.isSleeping() || npc.level() != level || m.brain() == null) continue;
                    if (!RallyHorn.SOLDIERS.contains(npc.getProfession())) continue;
                    if (strays.containsKey(m.npcId)) continue;
                    if (RallyHorn.isRallied(npc) || EliteBounties.mayBeOffMap(npc)) continue;
                    if (DefenderSquads.controls(m.npcId) || StarvingRun.controls(m.npcId)) continue;
                    double away = fromTown(mgr, npc.blockPosition());
                    if (away <= far) continue;
                    strays.put(m.npcId, new Stray(mgr.getVillageId(), now));
                    LivingEntity t = npc.getTarget();
                    if (t != null) {
                        GuardAlertSystem.clearTarget(new Activity.Context(m.brain(), m, mgr, level, npc),
                                npc.getNpcId(), t.getUUID());
                    }
                    DefenderSquads.diary(npc, "HOME strayed " + (int) away + " blocks from the village: heading back to the bell");
                    FixLog.once("Defenders that stray too far come home");
                } catch (RuntimeException | LinkageError e) {
                    Log.throttled("Defenders home: a defender couldn't be checked (" + e + ")");
                }
            }
        }
    }
}
