/*
 * Holds doors that villagers opened so that villagers do not shut them again right away, and logs
 * doors that change state too often. set() is called before a door changes; it records real
 * changes for the flap report in watch() and notes the time of each villager open. putOff() is
 * asked when a villager wants to shut a door: it marks the shut as pending, or removes the entry
 * so the shut goes ahead. tick() later shuts pending doors through shut(), which raises the
 * shutting flag so that its own shut passes putOff() and is labelled in the log. flush() shuts
 * what is still pending and empties all state.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.DoorHolds;
import com.alex.test.village.RouteDoorHandler;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Keeps doors that villagers opened from being shut again right away.
 * <p>
 * When a villager opens a door, the time is noted. A villager's request to shut it
 * is put off until the hold time has passed; every 5 ticks the noted doors are checked,
 * and a put-off door is shut once it is due and:
 * <ul>
 *   <li>no villager still holds it ({@link DoorHolds#isHeld}), and</li>
 *   <li>no one is standing in the doorway.</li>
 * </ul>
 * Doors are shut through {@link RouteDoorHandler#shutDoorAt}.
 * <p>
 * Doors that change state often in a short time are reported in the log.
 */
public final class DoorCalm {

    private DoorCalm() {}

    /** A door a villager opened. */
    private static final class Door {
        /** Game time the door was last wanted open. */
        long wanted;
        /** A shut was put off: when due, the door is shut here. */
        boolean shut;
    }

    /**
     * Keyed by dimension, then by immutable door position. An entry lasts from a villager open
     * until tick() drops it, putOff() lets the shut through, or flush() clears the map.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Door>> doors = new HashMap<>();

    /**
     * Hold time of a door in ticks -
     * how long after a villager opened it before it may be shut.
     * 0 = no hold: shuts happen at once.
     * Until the config loads - 0, so that nothing crashes.
     */
    private static int hold() {
        try {
            return Config.DOOR_HOLD.get();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Called when a door is about to be set {@code open} or shut.
     * Notes the time when a villager opens it.
     */
    public static void set(ServerLevel level, BlockPos pos, boolean open, PathfinderMob mob) {
        BlockState s = level.getBlockState(pos);
        // Non-door blocks are ignored, so neither the flap report nor the hold map ever holds
        // them.
        if (!(s.getBlock() instanceof DoorBlock)) return;

        // Only a real change of state is recorded for flapping. This runs for any mob, including
        // shuts made by shut() itself.
        if (s.getValue(DoorBlock.OPEN) != open) watch(level, pos, open, mob);

        // Only villager opens start a hold. Shuts, opens by other mobs and a hold of 0 leave the
        // map alone. Reopening a noted door sets wanted again, which restarts its hold.
        if (!open || !(mob instanceof NpcEntity) || hold() <= 0) return;
        // immutable() keeps a mutable cursor position from being stored as a key that could change
        // later.
        Door d = doors.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .computeIfAbsent(pos.immutable(), k -> new Door());
        d.wanted = level.getGameTime();
    }

    /**
     * Should a villager's shut of this open door be put off?
     * <p>Only doors noted as opened by a villager are held.
     */
    public static boolean putOff(ServerLevel level, BlockPos pos, PathfinderMob mob) {
        // A shut started by shut() comes through here with the flag raised. Returning false lets
        // it go through instead of being put off again.
        if (shutting || !(mob instanceof NpcEntity) || hold() <= 0) return false;

        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof DoorBlock)) return false;
        if (!s.getValue(DoorBlock.OPEN)) return false;

        Map<BlockPos, Door> here = doors.get(level.dimension());
        Door d = here == null ? null : here.get(pos);
        if (d == null) return false;

        // Not due yet or someone in the doorway - put the shut off and do it later in tick.
        if (!(due(d, level.getGameTime()) && !occupied(level, pos))) {
            d.shut = true;
            FixLog.once("Villagers don't flap doors");
            return true;
        }

        // The entry is dropped so that this shut goes ahead now and tick() does not shut the door
        // a second time.
        here.remove(pos);
        return false;
    }

    /** Has the hold time passed? (Also true if time went backwards.) */
    private static boolean due(Door d, long now) {
        // Example with a hold of 40 and wanted at 1000: at now=1040, 40 >= 40, so the door is due.
        // The now < wanted case covers game time that was set back.
        return now - d.wanted >= hold() || now < d.wanted;
    }

    /** Shuts due doors. Runs every 5 ticks. */
    static void tick(MinecraftServer server) {
        if (doors.isEmpty() || server.getTickCount() % 5 != 0) return;

        for (ServerLevel level : server.getAllLevels()) {
            Map<BlockPos, Door> here = doors.get(level.dimension());
            if (here == null || here.isEmpty()) continue;

            long now = level.getGameTime();

            // Doors are collected and shut only after the loop, so no door change runs while the
            // entry iterator is open.
            List<BlockPos> close = new ArrayList<>();
            Iterator<Map.Entry<BlockPos, Door>> it = here.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<BlockPos, Door> e = it.next();
                Door d = e.getValue();
                if (!due(d, now)) continue;

                // The door is due but no shut was put off, so nothing is pending and the entry is
                // simply forgotten.
                if (!d.shut) { it.remove(); continue; }

                BlockPos p = e.getKey();

                // Door not loaded, still held, or someone standing in the doorway -> later
                if (!level.isLoaded(p)) continue;
                if (DoorHolds.isHeld(level, p) || DoorCalm.occupied(level, p)) continue;

                // The entry is removed before shut() runs, so the door is not retried even if
                // shut() finds it already shut or no longer a door.
                it.remove();
                close.add(p);
            }

            for (BlockPos p : close) shut(level, p);
        }
    }

    /**
     * When the server stops, shut every door whose shut was put off, and forget everything.
     * */
    static void flush(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // Each dimension's map is taken out as it is handled. Maps for levels not returned by
            // getAllLevels() are dropped by the clear() below.
            Map<BlockPos, Door> here = doors.remove(level.dimension());
            if (here == null) continue;
            for (Map.Entry<BlockPos, Door> e : here.entrySet()) {
                // Pending doors at unloaded positions are not shut; they are only forgotten.
                if (e.getValue().shut && level.isLoaded(e.getKey()))
                    shut(level, e.getKey());
            }
        }
        doors.clear();
        changes.clear();
        told.clear();
    }

    /**
     * Shuts an open door, marking the shut as our own.
     */
    private static void shut(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        if (!(s.getBlock() instanceof DoorBlock)) return;
        if (!s.getValue(DoorBlock.OPEN)) return;

        // The flag is reset in finally so that an exception cannot leave it raised. A raised flag
        // would make putOff() return false and who() name the door hold for every change.
        shutting = true;
        try { RouteDoorHandler.shutDoorAt(level, p, null); }
        finally { shutting = false; }
    }

    /**
     * Is a living villager or a non-spectator player in the doorway - the door block and the one above.
     */
    private static boolean occupied(ServerLevel level, BlockPos p) {
        // AABB(p) covers the door block itself, and expandTowards(0, 1, 0) stretches it up one
        // block to cover the upper half. Dead entities, spectators and other mobs do not count.
        return !level.getEntitiesOfClass(
                LivingEntity.class, new AABB(p).expandTowards(0, 1, 0),
                e -> e.isAlive() && (e instanceof NpcEntity
                        || e instanceof Player pl && !pl.isSpectator())).isEmpty();
    }

    /** True while we shut a door ourselves. */
    private static boolean shutting;

    // ==================================================================
    // Reporting doors that flap.
    // ==================================================================

    /**
     * One change of a door: when, and what and by whom.
     */
    private record Change(long at, String what) {}

    /** Door -> its recent changes. */
    private static final Map<BlockPos, ArrayDeque<Change>> changes = new HashMap<>();
    /** Door -> when we last reported it, so the log is not flooded. */
    private static final Map<BlockPos, Long> told = new HashMap<>();

    /** Records a change of a door and reports the door if it flaps. */
    private static void watch(ServerLevel level, BlockPos pos, boolean open, PathfinderMob mob) {
        // Everything is caught, so a failure while reporting never stops set() from noting the
        // hold.
        try {
            long now = level.getGameTime();
            BlockPos p = pos.immutable();

            // When more than 512 doors are tracked, all history is dropped at once rather than
            // letting the map grow.
            if (changes.size() > 512) changes.clear();
            ArrayDeque<Change> q = changes.computeIfAbsent(p, k -> new ArrayDeque<>());

            q.addLast(new Change(now, (open ? "open" : "shut") + " by " + who(level, mob)));
            // This keeps a sliding window of 60 ticks. Example at now=1000 with changes at 930,
            // 950 and 990: 930 is removed (70 > 60) and the rest stay. Changes stamped later than
            // now, after time was set back, are removed too.
            while (!q.isEmpty() && (now - q.peekFirst().at() > 60 || now < q.peekFirst().at()))
                q.removeFirst();

            /*
             * 6 changes in 3 seconds on one door count as flapping. The same door is not reported
             * more often than once every half minute.
             */
            if (q.size() < 6) return;
            Long last = told.get(p);
            // Example: a door reported at 5000 is skipped at 5300 and reported again at 5600. If
            // time went back (now < last), the door is reported at once.
            if (last != null && now - last < 600 && now >= last) return;

            // This uses the same size cap as the changes map, clearing all report times at once.
            if (told.size() > 512) told.clear();
            told.put(p, now);

            // The window is joined oldest first with "; ", for example "open by A; shut by B".
            StringBuilder b = new StringBuilder();
            for (Change c : q) {
                if (b.length() > 0) b.append("; ");
                b.append(c.what());
            }
            Log.info("A door is flapping at " + p.toShortString()
                    + " (" + q.size() + " changes in 3 s): " + b);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Who changed the door: for a villager, the name, the profession and the current activity.
     */
    private static String who(ServerLevel level, PathfinderMob mob) {
        // Changes made inside shut() are labelled with the door hold rather than with the mob
        // passed in.
        if (shutting) return "the door hold";
        if (mob instanceof NpcEntity npc) {
            String doing = "?";
            try {
                // Any step may be missing (village, model, brain, activity) or may throw; each of
                // these cases leaves "?" as the activity.
                VillageManager mgr = VillageManagerRegistry.get(level.getServer())
                        .findVillageAt(level, npc.blockPosition());
                VillagerModel m = mgr == null ? null : mgr.getModel(npc.getNpcId());
                Activity a = m == null || m.brain() == null ? null : m.brain().currentActivity();
                if (a != null) doing = a.name();
            } catch (RuntimeException | LinkageError ignored) {
            }
            return npc.getName().getString() + " ("
                    + npc.getProfession() + ", " + doing + ")";
        }
        // Mobs that are not villagers are named, and a null mob is reported as nobody.
        return mob == null ? "nobody" : mob.getName().getString();
    }
}
