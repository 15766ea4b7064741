// Stand-in for the host villages mod: VillagerDiary, a villager's own log written to
// <server>/villager-diaries/<first 8 of its id>.log (plain: lines buffered, then appended; every diary is written out
// when the server stops).
package com.alex.test.village.brain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class VillagerDiary {
    /** Whether diaries are written at all. */
    public static boolean enabled = true;
    /** Lines kept in memory before they are appended to the file. */
    private static final int FLUSH_AT = 32;
    /** The diaries holding lines not yet written. */
    private static final Set<VillagerDiary> UNWRITTEN = new LinkedHashSet<>();

    private final UUID npcId;
    private final List<String> pending = new ArrayList<>();

    public VillagerDiary(UUID npcId) {
        this.npcId = npcId;
    }

    /** The time stamp a diary line starts with: village day and time of day, e.g. "D3 06:30". */
    public static String ts(ServerLevel level) {
        long t = level.getDayTime();
        long day = Math.floorDiv(t, 24000L) + 1;
        long inDay = Math.floorMod(t + 6000L, 24000L); // tick 0 is 06:00
        return String.format("D%d %02d:%02d", day, inDay / 1000, (inDay % 1000) * 60 / 1000);
    }

    public void log(String text) {
        if (!enabled || text == null) return;
        pending.add(text);
        UNWRITTEN.add(this);
        if (pending.size() >= FLUSH_AT) flush();
    }

    /** Writes out every diary's buffered lines: the host's handler of the server's stop (on the game bus), as the game
     *  saves at a stop. */
    public static void flushAll(ServerStoppingEvent e) {
        for (VillagerDiary d : List.copyOf(UNWRITTEN)) d.flush();
    }

    /** Appends the buffered lines to the diary file (kept in memory while no server runs). */
    public void flush() {
        if (pending.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Path file = server.getServerDirectory().resolve("villager-diaries")
                .resolve(npcId.toString().substring(0, 8) + ".log");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, pending, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            pending.clear();
            UNWRITTEN.remove(this);
        } catch (IOException e) {
            // the lines stay buffered and go out with the next flush
        }
    }
}
