// Stand-in for the host villages mod: MarketMemory, the village market's record of sales and the
// money it owes (plain: per-village sale counts and a balance in cents, kept per server).
package com.alex.test.village.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;

public class MarketMemory {
    private static final Map<MinecraftServer, MarketMemory> BY_SERVER = new WeakHashMap<>();

    /** Lots sold per village and item id. */
    private final Map<UUID, Map<String, Double>> lotsSold = new HashMap<>();
    /** Cents the market holds for each village, paid out as whole emeralds. */
    private final Map<UUID, Integer> balance = new HashMap<>();

    public static MarketMemory get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new MarketMemory());
    }

    /** A price in emeralds, times a factor, in cents. */
    public static int centsAt(int emeralds, double factor) {
        return (int) Math.round(emeralds * 100.0 * factor);
    }

    /** The market sold {@code lots} of an item for a village, earning it {@code cents}. */
    public void recordSale(UUID village, String item, double lots, int cents, long gameTime) {
        lotsSold.computeIfAbsent(village, k -> new HashMap<>()).merge(item, lots, Double::sum);
        balance.merge(village, cents, Integer::sum);
    }

    public double lotsSold(UUID village, String item) {
        return lotsSold.getOrDefault(village, Map.of()).getOrDefault(item, 0.0);
    }

    /** Pays the village up to {@code asked} emeralds from its balance; answers how many were paid. */
    public int payOut(UUID village, int asked) {
        int paid = Math.max(0, Math.min(asked, balance.getOrDefault(village, 0) / 100));
        if (paid > 0) balance.merge(village, -paid * 100, Integer::sum);
        return paid;
    }

    /** As payOut, for a player collecting for the village. */
    public int payOutPlayer(UUID village, UUID player, int asked) {
        return payOut(village, asked);
    }
}
