/*
 * Defenders leave alone monsters they can't hurt. skip answers true for a foe standing in a chunk
 * that no player is near (frozen: it neither moves, attacks nor takes damage) and for a foe set
 * aside by tick. tick runs every 20 server ticks: for every monster a village's defender is
 * fighting it keeps the monster's health and when the fight started in watched, keyed by the
 * monster's UUID; a monster that lost no health in 30 seconds of fighting is set aside for 2
 * minutes in unhurt and its defenders drop it.
 * Gated on Config.IGNORE_UNHURTABLE.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Guards ignore foes they can't hurt: frozen in an unwatched chunk, or unhurt after 30 seconds of fighting. */
public final class FrozenFoes {

    private FrozenFoes() {}

    /** 30 seconds of fighting without the foe losing health sets it aside. */
    private static final long FIGHT = 600L;
    /** ...for 2 minutes. */
    private static final long ASIDE = 2400L;

    /** One fight being watched: the foe's health when it started and when it was last seen fought. */
    private static final class Watch {
        float health;
        long since;
        long seen;

        Watch(float health, long now) {
            this.health = health;
            this.since = now;
            this.seen = now;
        }
    }

    /** Monster UUID -> the fight being watched. */
    private static final Map<UUID, Watch> watched = new HashMap<>();
    /** Monster UUID -> game time until which it is left alone. */
    private static final Map<UUID, Long> unhurt = new HashMap<>();

    private static int ticks;

    static boolean on() {
        return Config.on(Config.IGNORE_UNHURTABLE);
    }

    /** True when guards should not count this foe: it is frozen, or set aside as unhurtable. */
    public static boolean skip(Entity foe) {
        if (foe == null || !on()) return false;
        if (frozen(foe)) return true;
        Long until = unhurt.get(foe.getUUID());
        if (until == null) return false;
        long now = foe.level().getGameTime();
        if (now >= until || now < until - ASIDE) {
            unhurt.remove(foe.getUUID());
            return false;
        }
        return true;
    }

    /** A foe in a chunk nobody is near does not tick: it can't move, attack or be hurt. */
    private static boolean frozen(Entity foe) {
        return foe.level() instanceof ServerLevel level && !level.isPositionEntityTicking(foe.blockPosition());
    }

    /** The defender drops this foe. */
    private static void letGo(VillageManager mgr, ServerLevel level, VillagerModel m, NpcEntity npc, UUID foe) {
        if (m.brain() != null) GuardAlertSystem.clearTarget(new Activity.Context(m.brain(), m, mgr, level, npc), npc.getNpcId(), foe);
    }

    public static void tick(MinecraftServer server) {
        if (++ticks < 20) return;
        ticks = 0;
        if (!on()) {
            watched.clear();
            unhurt.clear();
            return;
        }
        Set<UUID> fought = new HashSet<>();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null) continue;
            long now = level.getGameTime();
            for (VillagerModel m : mgr.getVillagers()) {
                try {
                    NpcEntity npc = m.puppet();
                    if (npc == null || !npc.isAlive() || npc.level() != level) continue;
                    if (npc.getProfession() == null || !npc.getProfession().isDefender()) continue;
                    LivingEntity foe = npc.getTarget();
                    if (foe == null || !foe.isAlive() || foe instanceof NpcEntity) continue;
                    UUID id = foe.getUUID();
                    if (unhurt.containsKey(id)) {
                        // Still on a set-aside foe: let it go.
                        letGo(mgr, level, m, npc, id);
                        continue;
                    }
                    fought.add(id);
                    Watch w = watched.get(id);
                    if (w == null || now < w.seen || now - w.seen > 200L || foe.getHealth() < w.health) {
                        // A new fight, a fight that lapsed, or the foe was hurt: start counting again.
                        watched.put(id, new Watch(foe.getHealth(), now));
                        continue;
                    }
                    w.seen = now;
                    if (now - w.since < FIGHT) continue;
                    watched.remove(id);
                    unhurt.put(id, now + ASIDE);
                    letGo(mgr, level, m, npc, id);
                    Log.info(npc.getName().getString() + " leaves " + foe.getName().getString() + " at "
                            + foe.blockPosition().toShortString() + " alone for 2 minutes: it lost no health in 30 seconds of fighting");
                    FixLog.once("Defenders leave alone monsters they can't hurt");
                } catch (RuntimeException | LinkageError e) {
                    Log.throttled("Frozen foes: a defender's fight couldn't be checked (" + e + ")");
                }
            }
        }
        // Fights nobody is in any more are forgotten; the set-aside list lets go of expired entries.
        watched.keySet().retainAll(fought);
        if (unhurt.size() > 256) {
            long now = server.overworld() == null ? 0L : server.overworld().getGameTime();
            unhurt.values().removeIf(t -> t <= now);
        }
    }
}
