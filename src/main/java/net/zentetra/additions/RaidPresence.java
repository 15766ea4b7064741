/*
 * Decides whether a raid on a village should stop because none of its people are around.
 * someoneHome() checks the global and per-village switches, then looks for a counted player inside
 * the village, near its border, or near its bell when it has no border. callOff() keeps, per
 * village id, the game time when the village was first found empty, clears it when someone
 * returns, and says yes once the configured grace has passed, clearing it again for the next raid.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Raids on villages with nobody home. {@link #someoneHome} tells whether any of the village's people stand in it or near
 * it; {@link #callOff} says to call a raid off once the village has been empty for the configured grace period.
 */
public final class RaidPresence {
    private RaidPresence() {}

    /** Game time at which each village was first found empty. */
    private static final Map<UUID, Long> awaySince = new HashMap<>();

    /**
     * Whose presence counts: in a claimed village its owner, officers and friends; in an unclaimed one, everyone.
     */
    static boolean belongs(VillageManager mgr, ServerPlayer p) {
        // Once a claim has an owner, only the owner, officers and friends count; any other rank or
        // none does not.
        VillageClaim claim = mgr.claim();
        if (claim != null && claim.hasOwner()) {
            ClaimRank rank = claim.rankOf(p.getUUID());
            return rank == ClaimRank.OWNER || rank == ClaimRank.OFFICER || rank == ClaimRank.FRIEND;
        }
        return true;
    }

    /** Is anyone whose village this is standing in it (or just on its threshold)? */
    public static boolean someoneHome(ServerLevel level, VillageManager mgr) {
        // With the feature off, a village always counts as occupied, so callOff() never stops a
        // raid.
        if (!Config.on(Config.RAID_PRESENCE_ON)) return true;
        // Per-village setting: a village that doesn't need someone home is treated as occupied.
        if (!MenuExpanderBridge.villageBool(mgr, "additions.raids_need_someone_home", true)) return true;
        // The radius in blocks: it widens the border sideways, or, with no border, is the reach
        // around the bell.
        int r = Config.RAID_HOME_RADIUS.get();
        BlockPos bell = mgr.getBellPos();
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.isSpectator() || p.level() != level || !belongs(mgr, p)) continue;
            // Being inside the village counts before any radius check.
            if (mgr.contains(p.blockPosition())) return true;
            AABB bounds = mgr.borderBounds();
            // The border box grows by r sideways but by 64 up and down, so players high above or
            // deep below still count.
            if (bounds != null && bounds.inflate(r, 64, r).contains(p.position())) return true;
            // No border: judge by distance to the bell.
            if (bounds == null && bell != null && p.blockPosition().distSqr(bell) <= (double) r * r) return true;
        }
        return false;
    }

    /**
     * Should the raid be called off? Only when the village has been empty for the whole grace period.
     */
    public static boolean callOff(ServerLevel level, VillageManager mgr) {
        UUID village = mgr.getVillageId();
        // Anyone at home clears the timer, so the grace starts again from zero the next time the
        // village is empty.
        if (someoneHome(level, mgr)) { awaySince.remove(village); return false; }
        long now = level.getGameTime();
        // Only the first empty check stores a time; later checks keep that original time.
        long since = awaySince.computeIfAbsent(village, id -> now);
        // Seconds become ticks at 20 per second: a grace of 30 is 600 ticks, so a village first
        // empty at tick 1000 is called off at tick 1600 or later.
        if (now - since < (long) Config.RAID_GRACE_SECONDS.get() * 20) return false;
        awaySince.remove(village);   // a later raid must be given its own grace
        return true;
    }
}
