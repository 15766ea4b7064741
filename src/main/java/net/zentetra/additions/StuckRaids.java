/*
 * StuckRaids keeps no state but startedEarlyAt, keyed by raid id, across repeated calls for each
 * raid. The first overdue call in WARNING or CAMP advances the raid one stage through nextStage
 * and stamps the raid. Later calls within RETRY_TICKS do nothing. The first call after that clears
 * the stamp and returns a call-off line for the caller to act on. Any other stage clears the
 * stamp, so a raid that has moved on is forgotten.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageDays;
import com.alex.test.village.VillageManager;
import com.alex.test.village.raid.RaidManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Gets a raid out of a stuck camp: once a raid still in its warning or camp
 * stage is overdue (past the morning after its attack day), the attack is
 * started early, once per raid, and called off if it is still stuck 10
 * minutes later.
 */
public final class StuckRaids {

    /** Give a started-early raid this long to actually run before calling it off. */
    private static final long RETRY_TICKS = 12000L;   // 10 minutes

    /** Raid id -> game time the early start was tried, awaiting confirmation. */
    private static final Map<UUID, Long> startedEarlyAt = new HashMap<>();

    /**
     * Returns a parting chat line when a stuck raid is being called off,
     * null otherwise.
     */
    public static Component check(ServerLevel level, VillageManager village, RaidManager raid,
            RaidManager.Stage stage, long attackDay, UUID raidId, long day) {
        // Without a raid id there is no key to track an early start, so nothing is done.
        if (!Config.on(Config.STUCK_RAIDS) || raidId == null) return null;
        if (stage != RaidManager.Stage.WARNING && stage != RaidManager.Stage.CAMP) {
            startedEarlyAt.remove(raidId);
            return null;
        }
        // floorMod keeps the time of day between 0 and 23999 even when the village time is
        // negative.
        long timeOfDay = Math.floorMod(VillageDays.villageTime(level.getDayTime()), VillageDays.DAY_TICKS);
        // Example: with attack day 4, the raid is overdue on day 5 once the time of day reaches
        // 6000, and at any time from day 6 on.
        boolean overdue = day > attackDay + 1 || (day == attackDay + 1 && timeOfDay >= 6000L);
        if (!overdue) return null;

        String name = VillageAudience.name(village);
        long now = level.getGameTime();
        Long tried = startedEarlyAt.get(raidId);
        if (tried == null) {
            // The stamp is set before nextStage runs, so the early start is tried only once per
            // raid even if it fails or has no effect.
            startedEarlyAt.put(raidId, now);
            String result = raid.nextStage(level);
            Log.info("Stuck raid in " + name + " (attack day " + attackDay + ", now day " + day
                    + ", " + stage + "): started early: " + result);
            VillageAudience.routine(level.getServer(), village, Component.literal("⚔ " + name
                    + ": the raiders' camp sat idle long past its attack time,"
                    + " so they've been sent in now.").withStyle(ChatFormatting.GOLD));
            FixLog.once("Stuck raids are started early or called off");
            return null;
        }
        // A raid still in WARNING or CAMP waits out 12000 ticks from the early start; after that
        // the stamp is cleared and the caller gets the call-off line.
        if (now - tried < RETRY_TICKS) return null;
        startedEarlyAt.remove(raidId);
        Log.info("Stuck raid in " + name + " (attack day " + attackDay + ", now day " + day
                + ", " + stage + "): still stuck 10 minutes after starting it early, called off");
        return Component.literal("The raiders never came: the raid is off.");
    }

    private StuckRaids() {}
}
