// Stand-in for the host villages mod: ClaimLock, what claims forbid, and the operators' bypass (plain set).
package com.alex.test.village.claims;

import com.alex.test.village.VillageManager;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class ClaimLock {
    /** What a player wants to do on claimed land. */
    public enum Act { BUILD, BREAK, USE, ATTACK }

    private static final Set<UUID> BYPASS = new HashSet<>();
    private static int generation;

    public static boolean hasBypass(UUID player) { return BYPASS.contains(player); }

    /** Switches the player's bypass; true when it is now on. */
    public static boolean toggleBypass(ServerPlayer p) {
        if (BYPASS.remove(p.getUUID())) return false;
        BYPASS.add(p.getUUID());
        return true;
    }

    public static boolean isHostileIn(ServerPlayer p, VillageManager village) {
        return village.claim().hasOwner() && village.claim().rankOf(p.getUUID()) == ClaimRank.HOSTILE;
    }

    /** May the player do this in the village? Owners, officers and members may; others only with the bypass. */
    public static boolean mayIn(ServerPlayer p, VillageManager village, Act act) {
        if (hasBypass(p.getUUID()) || !village.claim().hasOwner()) return true;
        ClaimRank r = village.claim().rankOf(p.getUUID());
        if (r == ClaimRank.HOSTILE) return false;
        if (act == Act.USE) return true;
        return r == ClaimRank.OWNER || r == ClaimRank.OFFICER || r == ClaimRank.MEMBER;
    }

    /** Claims changed: cached decisions are stale. */
    public static void markDirty() { generation++; }
}
