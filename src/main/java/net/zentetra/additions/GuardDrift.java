/*
 * Throttles guard drift per villager id. Squad patrol members always skip it, and every other
 * guard may drift at most once per 100 ticks, tracked in a shared map of last drift times.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;

/** Decides when a guard's drift back toward its post should be ignored: always for members of
 *  their own squad patrol, and for anyone who already drifted within the last 100 ticks. */
public final class GuardDrift {

    private GuardDrift() {}

    // Last tick each villager was allowed to drift; cleared when it grows past 256 entries.
    public static boolean ignore(Activity.Context ctx) {
        java.util.UUID id = ctx.npc().getNpcId();
        if (DefenderSquads.ownPatrol(id)) {
            FixLog.once("Squad members don't start their walk over to stay by a patrol partner");
            return true;
        }
        long now = ctx.level().getGameTime();
        Long at = last.get(id);
        // A recorded time in the future isn't treated as recent, so it gets overwritten. Example:
        // after a drift at tick 500, calls from 500 to 599 are ignored, and a call at 600 is
        // allowed and recorded.
        if (at != null && now >= at && now - at < 100) return true;
        // The whole map is dropped once it holds more than 256 entries, so some villagers may
        // drift again early.
        if (last.size() > 256) last.clear();
        last.put(id, now);
        return false;
    }

    private static final java.util.Map<java.util.UUID, Long> last = new java.util.HashMap<>();
}
