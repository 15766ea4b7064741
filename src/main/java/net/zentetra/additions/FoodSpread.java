/*
 * Balances cooked food across a village's Storages by pairing each Storage with the villagers
 * whose bed, or else last seen spot, is nearest its door. rooms builds that picture and caches it
 * per village manager for REFRESH ticks. instead uses the picture to send a trip to the Storage
 * with the least cooked food per user. added patches the cached count after a deposit, so later
 * calls in the same window see it. The cache is a weak map keyed by the manager, so an entry goes
 * once its manager is no longer referenced elsewhere.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Spreads cooked food between a village's Storages. Each Storage is counted with the villagers who
 * sleep (or were last seen) nearest its door, so food can go to the room that has the least cooked
 * food per villager instead of piling up in one.
 */
public final class FoodSpread {

    private FoodSpread() {}

    /** Cooked food per villager a Storage should hold before it stops drawing food from others. */
    public static final int ENOUGH_EACH = 8;

    private static final long REFRESH = 600;

    /** One Storage with its cooked stock and the number of villagers nearest to it. */
    public record Room(StorageBuilding room, int cooked, int users) {
        /**
         * A room with no users reports Double.MAX_VALUE, so it never looks hungriest. For example,
         * 20 cooked over 4 users gives 5.0.
         */
        public double each() { return users == 0 ? Double.MAX_VALUE : cooked / (double) users; }
    }

    private record Snapshot(long at, List<Room> rooms) {}

    private static final Map<VillageManager, Snapshot> cache = new java.util.WeakHashMap<>();

    /** The village's Storages with their cooked stock and their user counts. Throttled: it asks
     *  every Storage to tally itself, so the picture is rebuilt at most every {@link #REFRESH} ticks. */
    public static List<Room> rooms(VillageManager mgr, ServerLevel level) {
        long now = level.getGameTime();
        Snapshot s = cache.get(mgr);
        // Within REFRESH ticks the cached list is returned as it is, including any counts patched
        // by added.
        if (s != null && now - s.at() < REFRESH) return s.rooms();

        List<StorageBuilding> found = new ArrayList<>();
        for (Building b : mgr.getBuildings()) {
            // Storages without a door are left out, since the distance to the door is what assigns
            // villagers.
            if (b instanceof StorageBuilding sb && sb.isValid() && sb.getDoorPos() != null) found.add(sb);
        }
        int[] users = new int[found.size()];
        // With one Storage or none, every user count stays zero and the nearest-door pass is
        // skipped; instead needs at least two rooms anyway.
        if (found.size() > 1) {
            for (VillagerModel m : mgr.getVillagers()) {
                BlockPos at = null;
                // The reserved sleep spot is preferred, with the last seen spot as fallback. If
                // both are null or throw, the villager is counted nowhere.
                try { at = m.reservedSleepSpot(); if (at == null) at = m.lastSeenSpot(); }
                catch (RuntimeException | LinkageError ignored) {}
                if (at == null) continue;
                int best = -1; double bd = Double.MAX_VALUE;
                for (int i = 0; i < found.size(); i++) {
                    double d = found.get(i).getDoorPos().distSqr(at);
                    // Strict less-than means a tie goes to the Storage found first in building
                    // order.
                    if (d < bd) { bd = d; best = i; }
                }
                if (best >= 0) users[best]++;
            }
        }
        List<Room> out = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            out.add(new Room(found.get(i), cooked(found.get(i), level), users[i]));
        }
        cache.put(mgr, new Snapshot(now, out));
        return out;
    }

    /** Food a single Storage holds, leaving raw items out. */
    public static int cooked(StorageBuilding room, ServerLevel level) {
        int n = 0;
        try {
            // Items flagged by RawFoodLast::isRawItem are passed as the filter, which per this
            // method's description keeps raw items out. A failing count gives 0 rather than
            // stopping the tally.
            for (int c : room.countResourceByItem(level, com.alex.test.village.building.StorageBuilding
                    .ResourceType.FOOD, RawFoodLast::isRawItem).values()) n += c;
        } catch (RuntimeException | LinkageError ignored) {}
        return n;
    }

    /**
     * The Storage to use INSTEAD of the one being headed to, or {@code null} to keep going.
     *
     * <p>Picks the used room with the least cooked food per villager, and only when it holds less
     * than {@link #ENOUGH_EACH} per villager and less than the room being headed to.
     *
     * @param heading the Storage currently being headed to; {@code null} gives {@code null}
     */
    public static Room instead(VillageManager mgr, ServerLevel level, StorageBuilding heading) {
        if (heading == null) return null;
        List<Room> rooms = rooms(mgr, level);
        if (rooms.size() < 2) return null;
        Room here = null, best = null;
        for (Room r : rooms) {
            if (r.room() == heading) here = r;
            // best ends up as the room that has users and the lowest cooked food per user. Ties
            // keep the earlier room.
            if (r.users() > 0 && (best == null || r.each() < best.each())) best = r;
        }
        // The trip keeps going when no room has users or when the hungriest room is already the
        // destination.
        if (best == null || best.room() == heading) return null;
        if (best.each() >= ENOUGH_EACH) return null;
        // Example: the heading room has 6 each and best has 3 each, so best is returned. If the
        // heading room isn't in the snapshot, only the ENOUGH_EACH test applies.
        if (here != null && best.each() >= here.each()) return null;
        return best;
    }

    /** A deposit just landed somewhere: nudge the cache so the picture doesn't lag. The
     *  throttle rebuilds the rest. */
    public static void added(VillageManager mgr, StorageBuilding room, int n) {
        Snapshot s = cache.get(mgr);
        // There is nothing to patch without a snapshot; the next rooms call tallies afresh. Rooms
        // are matched by identity, so a Storage that isn't in the snapshot is ignored.
        if (s == null || n <= 0) return;
        List<Room> out = new ArrayList<>();
        for (Room r : s.rooms()) {
            out.add(r.room() == room ? new Room(r.room(), r.cooked() + n, r.users()) : r);
        }
        // The old timestamp is kept, so the patch doesn't extend the cache's life. The next
        // rebuild replaces the patched count with a real tally.
        cache.put(mgr, new Snapshot(s.at(), out));
    }

    /** Readable description of a Storage. */
    public static String where(StorageBuilding room) {
        BlockPos d = room.getDoorPos();
        return d == null ? "another Storage" : "the Storage at " + d.getX() + ", " + d.getY() + ", " + d.getZ();
    }
}
