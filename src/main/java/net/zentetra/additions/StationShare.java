package net.zentetra.additions;

import com.alex.test.village.brain.Activity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Keep villagers from queueing on the same station: when a villager settles on a station, it
 * holds it in a short per-village lease, so others pick the next free station instead of the
 * same one.
 */
public final class StationShare {

    /** Holds last 1200 ticks (a minute). */
    private static final long HOLD_TICKS = 1200;

    private record Hold(UUID npc, long until) {}

    /** village id -> (station position -> hold). */
    private static final Map<UUID, Map<BlockPos, Hold>> holds = new HashMap<>();

    private StationShare() {}

    /** Whether the check is on. */
    public static boolean on() {
        return Config.on(Config.SHARE_STATIONS);
    }

    /**
     * The villager's station pick, re-chosen from the full option set when the preferred station
     * is held by someone else. Keeps its own existing hold.
     */
    public static BlockPos choose(Activity.Context ctx, Collection<BlockPos> options, BlockPos chosen) {
        if (chosen == null || ctx == null || options == null || options.size() < 2 || !on()) return chosen;
        long now = ctx.level().getGameTime();
        UUID me = ctx.model().npcId;
        Map<BlockPos, Hold> village = holds.computeIfAbsent(ctx.mgr().getVillageId(), k -> new HashMap<>());
        village.entrySet().removeIf(e -> e.getValue().until() < now);
        // Already ours: refresh and keep it.
        for (BlockPos p : options) {
            Hold h = village.get(p);
            if (h != null && h.npc().equals(me)) {
                village.put(p, new Hold(me, now + HOLD_TICKS));
                return p;
            }
        }
        // The preferred pick when it is free, else the nearest free station.
        BlockPos pick = null;
        if (free(ctx, village, chosen, me)) pick = chosen;
        else {
            BlockPos from = ctx.npc().blockPosition();
            for (BlockPos p : options) {
                if (!free(ctx, village, p, me)) continue;
                if (pick == null || p.distSqr(from) < pick.distSqr(from)) pick = p;
            }
        }
        if (pick == null) return chosen; // every station held - keep queueing at the pick
        village.put(pick.immutable(), new Hold(me, now + HOLD_TICKS));
        return pick;
    }

    /** Free means no live hold by anyone else - and no claim on it by another villager. */
    private static boolean free(Activity.Context ctx, Map<BlockPos, Hold> village, BlockPos p, UUID me) {
        Hold h = village.get(p);
        if (h != null && !h.npc().equals(me)) return false;
        try {
            UUID claimed = ctx.mgr().getClaims().holder(p);
            return claimed == null || claimed.equals(me);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }
}
