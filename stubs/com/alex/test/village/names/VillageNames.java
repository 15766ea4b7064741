// Stand-in for the host villages mod: VillageNames, how a village's name is written (plain: names held in a map).
package com.alex.test.village.names;

import com.alex.test.village.VillageManager;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

public class VillageNames {
    /** Where the name stands: alone, inside a sentence, or starting one. */
    public enum Form { TITLE, IN_SENTENCE, SENTENCE_START }

    /** Lets another mod write names; null leaves the host's own writing. */
    @FunctionalInterface
    public interface Formatter {
        Component format(VillageManager village, String name, Form form);
    }

    private static final Map<UUID, String> CUSTOM = new HashMap<>();
    private static final Map<UUID, Long> FOUNDED = new HashMap<>();
    private static Formatter formatter;
    private static int changes;

    public static void setFormatter(Formatter f) { formatter = f; }

    public static void namesChanged() { changes++; }

    /** The name a player gave the village, or "" when it has none. */
    public static String customName(VillageManager v) { return CUSTOM.getOrDefault(v.getVillageId(), ""); }

    /** Renames the village (null resets it) and posts a VillageRenamedEvent. */
    public static void rename(VillageManager v, String name) {
        if (name == null) CUSTOM.remove(v.getVillageId()); else CUSTOM.put(v.getVillageId(), name);
        namesChanged();
        NeoForge.EVENT_BUS.post(new VillageRenamedEvent(v, name == null));
    }

    public static void setFoundedAt(VillageManager v, long millis) { FOUNDED.put(v.getVillageId(), millis); }
    public static long foundedAt(VillageManager v) { return FOUNDED.getOrDefault(v.getVillageId(), v.foundedDay()); }

    /** The owner (or an officer) may rename it, and so may an operator (permission 2). */
    public static boolean mayRename(ServerPlayer p, VillageManager v) {
        if (p.hasPermissions(2)) return true;
        var rank = v.claim().rankOf(p.getUUID());
        return rank == com.alex.test.village.claims.ClaimRank.OWNER || rank == com.alex.test.village.claims.ClaimRank.OFFICER;
    }

    private static String base(VillageManager v) {
        String custom = customName(v);
        return custom.isEmpty() ? v.getName() : custom;
    }

    /** The name as written, as text: the formatter's text for a name of its own when it gives one, else the name as it is. */
    public static String plain(VillageManager v, Form form) {
        String custom = customName(v);
        if (formatter != null && !custom.isEmpty()) {
            Component c = formatter.format(v, custom, form);
            if (c != null) return c.getString();
        }
        return base(v);
    }

    /** The village's default name (the one it has without a name of its own); the host writes a name as it is in every form. */
    public static Component defaultName(VillageManager v, Form form) {
        return Component.literal(v.getName());
    }
}
