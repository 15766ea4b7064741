// Stand-in for the host villages mod: AwayReport, the chat lines a player gets about what the
// village did while away (plain: built from the catch-up's counts).
package com.alex.test.village.economy;

import com.alex.test.village.VillageManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class AwayReport {
    /** The shortest time away that is reported: a quarter of a day. */
    public static final long MIN_TICKS = 6000L;
    /** Translation key of the "made" line. */
    public static final String MADE_KEY = "chat.dynamicvillages.away.made";

    private AwayReport() {}

    /** The report's lines: how long the village was away, then what it made. */
    public static List<Component> lines(CatchUp away) {
        List<Component> out = new ArrayList<>();
        long days = away.ticksAway() / 24000L;
        out.add(Component.literal("While you were away (" + days + " day" + (days == 1 ? "" : "s")
                + "), the village kept working."));
        String made = join(away.summary().itemsProduced());
        if (!made.isEmpty()) {
            out.add(Component.translatableWithFallback(MADE_KEY, "While you were away, the village made: %s",
                    Component.literal(made)));
        }
        return out;
    }

    /** Sends the report to the players standing in the village. */
    public static void send(ServerLevel level, VillageManager mgr, CatchUp away) {
        List<Component> lines = lines(away);
        for (ServerPlayer p : level.players()) {
            if (!mgr.contains(p.blockPosition())) continue;
            for (Component line : lines) p.sendSystemMessage(line);
        }
    }

    private static String join(Map<String, Integer> counts) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getValue() <= 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(' ').append(e.getKey());
        }
        return sb.toString();
    }
}
