/*
 * Read-only statistics over the saved bounty and standing data, fetched from the running server
 * each call. A missing server, a null id, a disabled feature or a runtime exception gives 0 or an
 * empty string.
 */
package net.zentetra.additions;

import java.util.UUID;

/**
 * Zentetra: bounty and standing statistics for a player or a village. Every
 * method answers zero or an empty string when there is no server or data.
 */
public final class BountyStatsImpl {

    private BountyStatsImpl() {}

    private static net.minecraft.server.MinecraftServer server() {
        // NeoForge's current server, null when none is running.
        return net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
    }

    public static int bountiesDone(UUID player) {
        net.minecraft.server.MinecraftServer s = server();
        if (s == null || player == null) return 0;
        try {
            // Players with no entry in the done map count as 0.
            return Bounties.Data.get(s).done.getOrDefault(player, 0);
        } catch (RuntimeException e) { return 0; }
    }

    public static int bestLevel(UUID player) {
        net.minecraft.server.MinecraftServer s = server();
        if (s == null || player == null || !Standing.on()) return 0;
        try {
            int best = 0;
            Standing.Data d = Standing.Data.get(s);
            // Highest standing level index the player has across every village in the standing
            // data.
            for (UUID village : d.villages.keySet())
                best = Math.max(best, Standing.levelIndex(Standing.points(village, player)));
            return best;
        } catch (RuntimeException e) { return 0; }
    }

    public static String standingWith(UUID village, UUID player) {
        if (server() == null || village == null || player == null || !Standing.on()) return "";
        try {
            // Text description of the player's points with this village.
            return Standing.describeFor(Standing.points(village, player));
        } catch (RuntimeException e) { return ""; }
    }

    public static int openBounties(UUID village) {
        net.minecraft.server.MinecraftServer s = server();
        if (s == null || village == null || !Bounties.on()) return 0;
        try {
            int n = 0;
            // Counts bounties on the village's board that nobody has taken.
            for (Bounties.Bounty b : Bounties.Data.get(s).board(village).list)
                if (b.taker == null) n++;
            return n;
        } catch (RuntimeException e) { return 0; }
    }
}
