/*
 * Remembers in memory which monsters defenders have given up reaching. A monster is marked blocked
 * for two minutes once two different defenders give up on it inside a two-minute window. gaveUp
 * records each miss and sets the block. blocked reads the block and removes an entry once it has
 * run out. Both maps are plain static HashMaps shared without locking.
 */
package net.zentetra.additions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * A monster that no defender can get to stops counting for the alarm.
 *
 * It counts defenders that gave up, not elapsed time: a monster is only
 * blocked once two DIFFERENT defenders have given up on it within the window,
 * so one defender losing the path is not enough.
 */
public final class OutOfReach {

    /** Two defenders giving up inside this many ticks (two minutes) make it a verdict. */
    private static final long WINDOW = 20 * 120L;
    /** How long a verdict stands (two minutes). */
    private static final long BLOCK = 20 * 120L;
    /**
     * These are distinct defenders, because Tries holds a set: the same defender giving up twice
     * counts once.
     */
    private static final int DEFENDERS = 2;

    /** Who has had a go at this one, and when the first try was. */
    private record Tries(Set<UUID> by, long first) {}

    private static final Map<UUID, Tries> tries = new HashMap<>();
    private static final Map<UUID, Long> blocked = new HashMap<>();

    private OutOfReach() {}

    /**
     * Called when a defender gives up on a monster.
     */
    public static void gaveUp(UUID defender, LivingEntity monster, long now) {
        if (monster == null || defender == null) return;
        UUID m = monster.getUUID();
        Tries t = tries.get(m);
        // A new window starts when there is none, when it is older than WINDOW, or when now is
        // earlier than its start. Example: first miss at 1000 and a second defender at 3500, which
        // is 2500 later and over 2400, so a new window starts.
        if (t == null || now - t.first() > WINDOW || now < t.first()) {
            t = new Tries(new HashSet<>(), now); // a fresh window, from this miss
            tries.put(m, t);
        }
        t.by().add(defender);
        if (t.by().size() >= DEFENDERS) {
            blocked.put(m, now + BLOCK);
            // The tries are dropped once the verdict is made, so misses after the block ends count
            // from zero.
            tries.remove(m);
            FixLog.once("Monsters no defender can reach are left alone and don't keep the alarm going");
        }
        // Keep the memory bounded however many monsters turn up.
        if (tries.size() > 2000) tries.clear();
        // Past 2000 entries each map is cleared completely rather than trimmed, and any blocks
        // still running are lost with it.
        if (blocked.size() > 2000) blocked.clear();
    }

    /**
     * Is this one blocked? A block that has run its course is forgotten here
     * as well as ignored.
     */
    public static boolean blocked(LivingEntity monster, long now) {
        return monster != null && blocked(monster.getUUID(), now);
    }

    public static boolean blocked(UUID monster, long now) {
        if (!Config.on(Config.STUCK_ALARMS)) return false; // switched off means the old behaviour
        Long until = blocked.get(monster);
        if (until == null) return false;
        // Example: a block set at 1000 has until 3400 and holds for now from 1000 to 3399. A now
        // before 1000 is treated like an expired block and the entry is removed.
        if (now < until && now > until - BLOCK - 1) return true;
        blocked.remove(monster);
        return false;
    }
}
