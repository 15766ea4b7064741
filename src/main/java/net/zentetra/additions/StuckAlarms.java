/*
 * A server tick counter runs check on every village once per 200 ticks, and each village's failure
 * is caught and logged separately. check forgets any village whose alarm is off or held by its
 * raids. It then lets dropFar prune far or out-of-reach threats and restarts the quiet clock
 * whenever a threat has recently hurt people. Once an alarm has been quiet for the configured
 * minutes, it clears the guard alert system's shared threat map and alarm entry for that village.
 * Both stand-down paths record monster ids with an expiry in setAside, which setAside(mgr,
 * monster, now) answers and prunes lazily.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.zentetra.additions.mixin.GuardAlertAccess;

import org.slf4j.Logger;

/**
 * Ends village alarms that have gone on for the configured time without
 * anyone being hurt, and sets the monsters the alarm kept seeing aside per
 * village for a while.
 */
public final class StuckAlarms {

    private static final Logger LOG = LogUtils.getLogger();

    /** Village to the game time its alarm was first seen quiet (reset whenever someone is hurt). */
    private static final Map<UUID, Long> alarmedSince = new HashMap<>();
    /** Village to monster UUID to the game time the monster is set aside until. */
    private static final Map<UUID, Map<UUID, Long>> setAside = new HashMap<>();
    /**
     * Counts server ticks since the last sweep; only tick reads and resets it.
     */
    private static int ticks;

    private StuckAlarms() {}

    /** True while this monster is set aside for the village; expired entries are dropped. */
    public static boolean setAside(VillageManager mgr, net.minecraft.world.entity.LivingEntity monster, long now) {
        // Turning the option off makes every monster count again at once, although the stored
        // entries stay.
        if (!Config.on(Config.STUCK_ALARMS) || mgr == null || monster == null) return false;
        Map<UUID, Long> m = setAside.get(mgr.getVillageId());
        if (m == null) return false;
        Long until = m.get(monster.getUUID());
        if (until == null) return false;
        // Example: for a monster set aside until tick 24000, a query at 23999 returns true; at
        // 24000 the entry is removed and false is returned.
        if (now < until) return true;
        m.remove(monster.getUUID());
        return false;
    }

    /** Server-tick entry point; checks every village once per 200 ticks. */
    static void tick(net.minecraft.server.MinecraftServer server) {
        // The counter advances only while the option is on; the 200th call runs the sweep and
        // resets it to zero.
        if (!Config.on(Config.STUCK_ALARMS) || ++ticks < 200) return;
        ticks = 0;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            try {
                // Each village runs in its own try, so one failure does not skip the remaining
                // villages.
                check(server, mgr);
            } catch (RuntimeException | LinkageError e) {
                Log.throttled("Stuck alarm check failed: " + e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void check(net.minecraft.server.MinecraftServer server, VillageManager mgr) {
        net.minecraft.server.level.ServerLevel level = mgr.getLevel();
        UUID id = mgr.getVillageId();
        // A village that has no level, is not alarmed, or has its alarm held by its raids loses
        // its quiet clock, so a later alarm starts timing from zero.
        if (level == null || !GuardAlertSystem.isVillageAlarmed(mgr, level) || mgr.raids().holdsAlarm()) {
            alarmedSince.remove(id);
            return;
        }
        long now = level.getGameTime();
        // The threat map belongs to the guard alert system and is reached through an accessor, so
        // removals and clear here change the alarm's live state; it is null when the village has
        // no entry.
        Map<UUID, Object> threats = (Map) GuardAlertAccess.zentetraAdditions$threats().get(id);

        // dropFar runs first, so distant or unreachable monsters are gone before the hurt check
        // and cannot keep the alarm going; if it ended the alarm, this sweep stops.
        if (dropFar(server, mgr, level, threats, now)) return;

        if (threats != null) {
            for (Object t : threats.values()) {
                var a = (net.zentetra.additions.mixin.ThreatAccess) t;
                // A threat counts as real while either its hurt-people time or its
                // damage-confirmed time lies ahead of now; restamping alarmedSince restarts the
                // quiet timer from this sweep.
                if (a.zentetraAdditions$hurtPeopleUntil() > now || a.zentetraAdditions$damageConfirmedUntil() > now) {
                    alarmedSince.put(id, now); // someone was hurt; this alarm is real
                    return;
                }
            }
        }
        // Quiet alarm: wait until it has run for the configured time.
        long since = alarmedSince.computeIfAbsent(id, k -> now);
        // Example: with STUCK_ALARM_MINUTES at 5, an alarm first seen quiet at tick 10000 ends on
        // the first sweep at or after tick 16000.
        if (now - since < Config.STUCK_ALARM_MINUTES.get() * 1200L) return;

        // Stuck. Stand the alarm down and set the monsters aside so the same
        // creatures do not raise the alarm again right away.
        long until = now + Config.STUCK_ALARM_IGNORE_MINUTES.get() * 1200L;
        // Monsters in the current threats get the new expiry, replacing any older one; earlier
        // entries for other monsters are kept.
        Map<UUID, Long> aside = setAside.computeIfAbsent(id, k -> new HashMap<>());
        List<String> where = new ArrayList<>();
        net.minecraft.core.BlockPos bell = mgr.getBellPos();
        if (threats != null) {
            // The loop walks a copy of the values, and the live map is cleared only after it
            // finishes.
            for (Object t : new ArrayList<>(threats.values())) {
                var a = (net.zentetra.additions.mixin.ThreatAccess) t;
                aside.put(a.zentetraAdditions$monsterId(), until);
                net.minecraft.world.entity.Entity e = level.getEntity(a.zentetraAdditions$monsterId());
                // A monster not loaded in the level falls back to its last recorded position; with
                // neither, it is still set aside but left out of the message.
                net.minecraft.core.BlockPos p = e != null ? e.blockPosition() : a.zentetraAdditions$monsterPos();
                if (p == null) continue;
                String what = e != null ? e.getType().getDescription().getString() : "A monster";
                // Depth is noted only more than 6 blocks from the bell's height: a monster at y 40
                // under a bell at y 64 gets "(24 blocks below the bell)"; with no bell there is no
                // note.
                String depth = bell == null ? "" : p.getY() < bell.getY() - 6
                        ? " (" + (bell.getY() - p.getY()) + " blocks below the bell)"
                        : p.getY() > bell.getY() + 6
                        ? " (" + (p.getY() - bell.getY()) + " blocks above the bell)" : "";
                where.add(what + " at " + p.getX() + ", " + p.getY() + ", " + p.getZ() + depth);
            }
            threats.clear();
        }
        // Removing the village's alarm-until entry is what stands the alarm down; alarmedSince is
        // cleared so a new alarm times from its own start.
        GuardAlertAccess.zentetraAdditions$alarmUntil().remove(id);
        alarmedSince.remove(id);

        String name = VillageAudience.name(mgr);
        // At most six sightings are named, with a count of the rest: nine sightings show six plus
        // "and 3 more".
        String list = where.isEmpty() ? "" : " It kept seeing: " + String.join("; ",
                where.subList(0, Math.min(6, where.size())))
                + (where.size() > 6 ? " and " + (where.size() - 6) + " more" : "") + ".";
        Component msg = Component.literal("🔔 " + name
                + ": the alarm had gone on for " + Config.STUCK_ALARM_MINUTES.get()
                + " minutes with nobody hurt, so the villagers are going back to work."
                + list
                + " Those monsters are ignored for " + Config.STUCK_ALARM_IGNORE_MINUTES.get()
                + " minutes unless they attack someone.")
                .withStyle(ChatFormatting.GOLD);
        VillageAudience.routine(server, mgr, msg);

        // The log gives every sighting, and aside.size() also counts set-aside entries from
        // earlier stand-downs that have not yet been pruned.
        LOG.info("[ZenteTra Additions] Stuck alarm ended in {} after {} minutes with nobody hurt;"
                + " set aside {} monster(s): {}", name, Config.STUCK_ALARM_MINUTES.get(),
                aside.size(), String.join("; ", where));
        net.zentetra.additions.FixLog.once("Stuck village alarms end themselves");
    }

    /**
     * Drops monsters that are out of reach or farther than the configured
     * distance from town out of the live threat list, setting them aside, and
     * stands the alarm down once no threats remain. Returns whether the alarm
     * was ended here.
     */
    private static boolean dropFar(net.minecraft.server.MinecraftServer server, VillageManager mgr,
                                   net.minecraft.server.level.ServerLevel level,
                                   Map<UUID, Object> threats, long now) {
        int far = Config.ALARM_FAR.get();
        // A configured distance of zero or less turns this pruning off.
        if (far <= 0 || threats == null || threats.isEmpty()) return false;
        UUID id = mgr.getVillageId();
        List<String> where = new ArrayList<>();
        // The village's set-aside map is created only once something is actually dropped.
        Map<UUID, Long> aside = null;
        long until = now + Config.STUCK_ALARM_IGNORE_MINUTES.get() * 1200L;
        Iterator<Map.Entry<UUID, Object>> it = threats.entrySet().iterator();
        while (it.hasNext()) {
            var a = (net.zentetra.additions.mixin.ThreatAccess) it.next().getValue();
            net.minecraft.world.entity.Entity e = level.getEntity(a.zentetraAdditions$monsterId());
            net.minecraft.core.BlockPos p = e != null ? e.blockPosition() : a.zentetraAdditions$monsterPos();
            boolean outOfReach = net.zentetra.additions.OutOfReach.blocked(a.zentetraAdditions$monsterId(), now);
            // A threat stays when it has no known position, or when it is reachable and within far
            // blocks by StrayDefenders.fromTown; an out-of-reach monster is dropped whatever its
            // distance.
            if (p == null || (!outOfReach && StrayDefenders.fromTown(mgr, p) <= far)) continue;
            if (aside == null) aside = setAside.computeIfAbsent(id, k -> new java.util.HashMap<>());
            aside.put(a.zentetraAdditions$monsterId(), until);
            where.add((e != null ? e.getType().getDescription().getString() : "A monster")
                    + " at " + p.getX() + ", " + p.getY() + ", " + p.getZ()
                    + (outOfReach ? " (out of reach)" : ""));
            // Removing through the iterator edits the live threat map while it is being walked.
            it.remove();
        }
        if (where.isEmpty() || !threats.isEmpty()) return false;   // nothing dropped, or threats near town remain
        // The alarm ends here only when every threat was dropped; a partial prune leaves the fewer
        // remaining threats to check's quiet-time logic.
        GuardAlertAccess.zentetraAdditions$alarmUntil().remove(id);
        alarmedSince.remove(id);
        String name = VillageAudience.name(mgr);
        // The hover text lists up to ten sightings: twelve give ten lines and "...and 2 more".
        Component details = Component.literal("Still out there, out of reach or more than "
                + far + " blocks from any building:\n- "
                + String.join("\n- ", where.subList(0, Math.min(10, where.size())))
                + (where.size() > 10 ? "\n...and " + (where.size() - 10) + " more" : ""));
        Component msg = Component.literal("🔔 " + name + ": all clear, back to work ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal("[" + where.size() + " far off]").withStyle(s -> s
                        .withColor(ChatFormatting.GRAY)
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, details))));
        VillageAudience.routine(server, mgr, msg);
        LOG.info("[ZenteTra Additions] Alarm ended in {}: only monsters far from town were left: {}",
                name, String.join("; ", where));
        net.zentetra.additions.FixLog.once("Monsters far from town don't keep the alarm going");
        return true;
    }
}
