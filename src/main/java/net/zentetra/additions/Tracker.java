/*
 * Holds at most one search per player, in a static map keyed by player UUID. Each track method
 * stops the player's old search before storing a new one, with a deadline set as a server tick
 * count. onTick runs every tenth server tick: it ends expired searches and drops players who have
 * left. For the rest it re-sends the glow, draws box outlines every second pass and draws a trail
 * to the nearest target. Glow is faked per player with an entity-data packet, so the server's real
 * entity flags are never changed.
 */
package net.zentetra.additions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Per-player search highlighting: found entities glow for that player only (a shared-flags
 * packet sent to them), boxes are outlined in particles, and a particle trail points at the
 * nearest target. A search lapses after the configured window or when replaced or stopped.
 */
final class Tracker {
    /** The search window in seconds, read live from the config. */
    private static int seconds() {
        return Config.FIND_SECONDS.get();
    }

    /**
     * Stopping first sends glow-off for the old search's entities before the new search replaces
     * it. Example: a 30 second window started at server tick 1000 runs until tick 1600.
     */
    static void trackEntities(ServerPlayer p, List<Entity> list) {
        stop(p);
        // The list is copied, so later changes by the caller do not reach the search.
        searches.put(p.getUUID(), new Search(List.copyOf(list), List.of(),
                p.server.getTickCount() + seconds() * 20L));
    }

    /**
     * Only boxes are stored here, so no glow packets are sent for this search.
     */
    static void trackBoxes(ServerPlayer p, List<AABB> list) {
        stop(p);
        searches.put(p.getUUID(), new Search(List.of(), List.copyOf(list),
                p.server.getTickCount() + seconds() * 20L));
    }

    /** Entities and boxes together in one search. */
    static void track(ServerPlayer p, List<Entity> entities, List<AABB> boxes) {
        stop(p);
        searches.put(p.getUUID(), new Search(List.copyOf(entities), List.copyOf(boxes),
                p.server.getTickCount() + seconds() * 20L));
    }

    /** Seconds a track window lasts, for the finder commands to tell the player. */
    static int secondsLeft() {
        // Returns the full window length, not the time remaining in a running search.
        return seconds();
    }

    /**
     * Starts an entity search only when the list is not empty and the player has no search
     * running. Returns true when the entities were set to glow.
     */
    static boolean glowUnlessSearching(ServerPlayer p, List<Entity> list) {
        // An existing search is left as it is, and its deadline is not extended.
        if (list.isEmpty() || searches.containsKey(p.getUUID())) return false;
        searches.put(p.getUUID(), new Search(List.copyOf(list), List.of(),
                p.server.getTickCount() + seconds() * 20L));
        return true;
    }

    static void stop(ServerPlayer p) {
        // The search is removed first; glow-off is then sent for every entity in it, dead or in
        // another level included.
        Search s = searches.remove(p.getUUID());
        if (s != null) for (Entity e : s.entities()) glow(p, e, false);
    }

    /**
     * Index 0 is the vanilla shared-flags byte, so the client applies this value as that entity's
     * flags.
     */
    private static final EntityDataAccessor<Byte> FLAGS =
            new EntityDataAccessor<>(0, EntityDataSerializers.BYTE);

    private static final Vector3f GOLD_VEC = new Vector3f(1.0f, 0.85f, 0.2f);
    /** Gold dust for box outlines. */
    private static final ParticleOptions BOX = new DustParticleOptions(GOLD_VEC, 1.2f);
    /**
     * until is compared against the server's tick count, not against the ticks counter below.
     */
    private record Search(List<Entity> entities, List<AABB> boxes, long until) {}
    private static final Map<UUID, Search> searches = new HashMap<>();
    /**
     * Counts this handler's own calls; it sets the every-10 and every-20 rhythm apart from the
     * server tick count.
     */
    private static int ticks;

    @SubscribeEvent
    static void onTick(ServerTickEvent.Post e) {
        if (++ticks % 10 != 0) return; // runs every 10 ticks
        MinecraftServer server = e.getServer();
        Iterator<Map.Entry<UUID, Search>> it = searches.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Search> en = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            Search s = en.getValue();
            // A player who has left is dropped without glow-off packets, since there is no
            // connection to send them on.
            if (p == null) { it.remove(); continue; }
            // The check is strictly greater, so the search is still drawn on the deadline tick
            // itself.
            if (server.getTickCount() > s.until()) {
                for (Entity x : s.entities()) glow(p, x, false);
                it.remove();
                continue;
            }
            // The trail points at the nearest target: an entity's position or a box's center.
            Vec3 nearest = null;
            for (Entity x : s.entities()) {
                // Dead entities, and entities in a different level from the player, get no glow
                // this pass and cannot be the trail target.
                if (!x.isAlive() || x.level() != p.level()) continue;
                // The glow is re-sent every pass, so a flags update the server sends for the
                // entity is overwritten again within 10 ticks.
                glow(p, x, true);
                if (nearest == null || p.distanceToSqr(x) < p.distanceToSqr(nearest))
                    nearest = x.position();
            }
            for (AABB b : s.boxes()) {
                // ticks is always a multiple of 10 here, so outlines are drawn on every second
                // pass, every 20 ticks.
                if (ticks % 20 == 0) outline(p, b);
                Vec3 c = b.getCenter();
                // Box centers compete with entity positions, and whichever is closest to the
                // player becomes the trail target.
                if (nearest == null || p.distanceToSqr(c) < p.distanceToSqr(nearest)) nearest = c;
            }
            if (nearest != null) trail(p, nearest);
        }
    }

    private static void glow(ServerPlayer p, Entity e, boolean on) {
        // The byte is rebuilt from the entity's current state, so only the glow bit differs from
        // what the client already has.
        byte flags = 0;
        if (e.isOnFire()) flags |= 0x01;
        if (e.isShiftKeyDown()) flags |= 0x02;
        if (e.isSprinting()) flags |= 0x08;
        if (e.isSwimming()) flags |= 0x10;
        if (e.isInvisible()) flags |= 0x20;
        // Turning glow off still keeps the bit set for an entity that is actually glowing, so its
        // real glow is not erased.
        if (on || e.isCurrentlyGlowing()) flags |= 0x40;
        p.connection.send(new ClientboundSetEntityDataPacket(e.getId(), List.of(
                SynchedEntityData.DataValue.create(FLAGS, flags))));
    }

    /** A dotted line of end rod particles from the player toward the target, at most
     *  12 blocks long; skipped when the target is closer than 2 blocks. */
    private static void trail(ServerPlayer p, Vec3 to) {
        // The trail starts one block above the player's feet and aims half a block above the
        // target.
        Vec3 from = p.position().add(0, 1.0, 0);
        Vec3 dir = to.add(0, 0.5, 0).subtract(from);
        double len = dir.length();
        if (len < 2) return;
        dir = dir.normalize();
        // Example: a target 5 blocks away gives particles at 1.5, 2.5, 3.5 and 4.5; anything past
        // 12 blocks still stops at 11.5.
        for (double d = 1.5; d < Math.min(len, 12.0); d += 1.0) {
            Vec3 at = from.add(dir.scale(d));
            p.serverLevel().sendParticles(p, ParticleTypes.END_ROD, true,
                    at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /** Draws the box's twelve edges in dust particles. */
    private static void outline(ServerPlayer p, AABB b) {
        // Each loop draws the four edges that run along one axis, so the three loops draw twelve
        // edges in total.
        double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
        for (double y : ys) for (double z : zs) line(p, b.minX, y, z, b.maxX, y, z);
        for (double x : xs) for (double z : zs) line(p, x, b.minY, z, x, b.maxY, z);
        for (double x : xs) for (double y : ys) line(p, x, y, b.minZ, x, y, b.maxZ);
    }

    private static void line(ServerPlayer p, double x1, double y1, double z1,
                             double x2, double y2, double z2) {
        double len = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
        // Keeps the dots no more than 0.75 apart: an edge 3 long gives n = 4, which is five dots
        // at 0, 0.75, 1.5, 2.25 and 3. A zero-length edge still gives n = 1.
        int n = Math.max(1, (int) Math.ceil(len / 0.75));
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            p.serverLevel().sendParticles(p, BOX, true,
                    x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t, 1, 0, 0, 0, 0);
        }
    }

    private Tracker() {}
}
