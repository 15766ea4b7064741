/*
 * Tracks which sell-box barrels of a merchant stall the tradesman could not reach, and allows
 * walks into or out of a closed stall room. Unreached barrels live in a static per-dimension map
 * from packed position to an expiry game time one day ahead. noteReach and markUnreached write
 * that map, unreached reads it and drops expired marks, and noteLines turns it into the barrel's
 * note. A depth counter marks checks run through inside so insideAllowed can answer during them.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MerchantStallBuilding;
import com.alex.test.village.villagers.tradesman.SellBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A sell box is only any good if the tradesman can walk up to it.
 *
 * Barrels the tradesman cannot reach are remembered for a while and mentioned in the barrel's
 * note, and walks inside a closed stall are allowed when enabled.
 */
public final class SellBoxReach {

    private SellBoxReach() {}

    /** One day. Putting the barrel in the right place clears the complaint by itself. */
    private static final long UNREACHED_TICKS = 24_000L;

    /**
     * Static and never saved, so marks last only while the server runs; keyed by dimension, then
     * BlockPos.asLong, with each value the tick at which the mark expires.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> UNREACHED = new HashMap<>();

    public static boolean on() { return Config.on(Config.SELL_BOX_INSIDE); }

    // Depth of checks currently running with walking inside a stall allowed.
    private static int inside;

    public static boolean insideAllowed() { return inside > 0; }

    /**
     * Incremented before the check and decremented in finally, so nested calls stack and an
     * exception still restores the count.
     */
    public static <T> T inside(Supplier<T> check) {
        inside++;
        try { return check.get(); } finally { inside--; }
    }

    /** Whether `feet` is inside the room of a closed merchant stall of this village. */
    public static boolean inStallRoom(Activity.Context ctx, BlockPos feet) {
        // Open-air stalls never count, only closed ones whose room holds the position.
        for (Building building : ctx.mgr().getBuildings())
            if (building instanceof MerchantStallBuilding stall && !stall.isOpenAir()
                    && stall.isInRoom(feet)) return true;
        return false;
    }

    /** A walk for when either end is inside a closed stall; null otherwise. */
    public static MoveActivity stallWalk(Activity.Context ctx, BlockPos goal) {
        if (!on()) return null;
        // Either the NPC's block or the goal inside a closed stall room is enough.
        if (!inStallRoom(ctx, ctx.npc().blockPosition()) && !inStallRoom(ctx, goal)) return null;
        return new MoveActivity(goal, 0.55f, true, true, Set.of());
    }

    /** Marks the stall's barrels that are not reachable, and clears the marks of those that are. */
    public static void noteReach(Activity.Context ctx,
            MerchantStallBuilding stall, List<BlockPos> reachable) {
        if (!Config.on(Config.SELL_BOX_NOTE)) return;
        ServerLevel level = ctx.level();
        Map<Long, Long> marks = UNREACHED.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        long now = level.getGameTime();
        // Every barrel of the stall is rewritten: reachable ones lose their mark, the rest get a
        // fresh expiry of now plus one day.
        for (BlockPos barrel : SellBox.barrels(level, stall))
            if (reachable.contains(barrel)) marks.remove(barrel.asLong());
            else marks.put(barrel.asLong(), now + UNREACHED_TICKS);
    }

    /** A barrel the tradesman set out for and did not reach. Safe to call with no barrel. */
    public static void markUnreached(ServerLevel level, BlockPos barrel) {
        if (barrel == null || !Config.on(Config.SELL_BOX_NOTE)) return;
        // Overwrites any older expiry, so a repeated failure pushes the mark out another day.
        UNREACHED.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .put(barrel.asLong(), level.getGameTime() + UNREACHED_TICKS);
    }

    public static boolean unreached(ServerLevel level, BlockPos barrel) {
        Map<Long, Long> marks = UNREACHED.get(level.dimension());
        if (marks == null) return false;
        Long until = marks.get(barrel.asLong());
        if (until == null) return false;
        // Example: marked at tick 1,000 it expires at 25,000; asked at 24,999 it is still
        // unreached, at 25,000 the mark is removed and false returned.
        if (until > level.getGameTime()) return true;
        marks.remove(barrel.asLong());
        return false;
    }

    /** What to say about the barrel, given what is already being said about the goods. */
    public static void noteLines(ServerLevel level, BlockPos barrel, boolean merchantBroke, List<String> lines) {
        if (!Config.on(Config.SELL_BOX_NOTE)) return;
        // Both lines can be added for the same barrel.
        if (merchantBroke) lines.add("The merchant is out of emeralds today, so nothing sells.");
        if (unreached(level, barrel))
            lines.add("Your tradesman can't get to this barrel. Put it where they can walk right up to it.");
    }
}
