/*
 * Loads tip lines from a text file in the config folder, then sends one tip at a time to players
 * in villages on a timer. On the first run the file is created from the built-in lists. An older
 * file that lacks the marker line gets the newer built-in tips appended. load fills the shared
 * TIPS list, which tick reads, and tick does nothing until that list holds at least one tip. The
 * tick counter and the rotation index are static, so every player who gets a tip in a round gets
 * the same one.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * A rotating tip sent to players standing in a village. The lines come from a
 * plain text file the player can swap and grow: everything except blank lines
 * and # comments is a tip, shown in order and cycling.
 */
final class VillageTips {
    private VillageTips() {}

    /**
     * Trimmed tip lines in file order; each call to load clears and refills this list.
     */
    private static final List<String> TIPS = new ArrayList<>();
    private static int ticks;
    /**
     * Index of the next tip, taken modulo the list size so it wraps: with three tips, rounds show
     * tips 0, 1 and 2, then 0 again.
     */
    private static int next;

    /**
     * Marker line that tells load whether the newer tips are already in the file; it is compared
     * after trimming.
     */
    private static final String TIPS_2_MARK = "# Tips added in 0.9.0:";

    /**
     * The list ends with the marker, so a new file, written as these lines followed by TIPS_2,
     * already holds the marker before the newer tips and never has them appended again.
     */
    private static final List<String> DEFAULTS = List.of(
        "# Village tips from ZenteTra Additions: one per line, shown in order to players standing in a village.",
        "# Lines starting with # are skipped. Changes are picked up when the server starts.",
        "Once your Town Hall is up, visit the Mayor. They help you with the next steps for your village.",
        "Every room in your town needs its own door. Hang the room's token in an item frame on the outside wall, by the door.",
        "Villagers claim a free bed the first night they need one, and keep it. Open a house's token to choose who sleeps where.",
        "If a token doesn't register, the chat tells you why, such as a missing door or a room that's open to the outside.",
        "Lost your ZenteTra Guide? Type /village guide for a new copy. The wiki at guide.example/wiki has more.",
        "Mines follow vanilla ore heights: coal from Y 96 up, copper Y 48, iron Y 16, lapis Y 0, gold Y -16, diamond Y -58.",
        "Dig your mine's shafts at the heights of the ores you need, then tell a miner which ores to look for in its settings.",
        "Merchants and nomads who arrive late may stay the night in your tavern's beds, or camp by a small fire.",
        "Leave a visitor's campfire alone. Break it and they leave upset, and nobody visits the next day.",
        "Looking for someone? /villager find farmer (or any job, or a name) makes them glow for you. /villager find jobless finds idle villagers.",
        "Can't find a building? /village find building tavern outlines it and points the way.",
        TIPS_2_MARK
    );

    // Tips added later. load() appends them to an existing file that
    // predates this list, without touching lines already in it.
    private static final List<String> TIPS_2 = List.of(
        "A chest filter that leaves no room for a job's goods stops that job. If a Rancher, Farmer or Cook stands idle, check the Storage room's filters first.",
        "A villager remembers up to four jobs. Open its window to switch back to an old one without a new token.",
        "Hire a Tradesman early. They sell the village's spare goods to the Merchant, even while you're away.",
        "Items with a green name were made by your village. The Merchant only buys those, and the Cook only cooks those.",
        "Light a campfire in your village. Villagers with free time gather round it and cheer up.",
        "Ring a bell in your village to sound the alarm: Guards come running, everyone else heads indoors, and hostile mobs inside the border glow through walls. Guards ring it themselves when monsters get in.",
        "The Mayor's Theme tab changes how your villagers dress: Modern, Rustic, Victorian or your own mix.",
        "The Storage room's Stock tab orders dishes and tools, like \"always keep 16 bread\", and the Cook sees to it.",
        "Villagers feel crowded under a ceiling two blocks high. Give rooms three blocks of headroom.",
        "Work and talk only teach a villager up to 50 Intelligence, and so does School. Past that it takes books: a Library, or a bookshelf beside the villager's bed.",
        "Your village keeps working while you're away: fields are harvested, Cooks cook and villagers eat. Leave food in Storage before a long trip."
    );

    /** Read the tips file, writing a starter copy on first run. Call at start. */
    static void load() {
        // The list is cleared first so a second call replaces the tips instead of duplicating
        // them. If an IOException is thrown below, the list stays empty and tick stays idle.
        TIPS.clear();
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("zentetra_additions").resolve("village_tips.txt");
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                java.util.ArrayList<String> all = new java.util.ArrayList<>(DEFAULTS);
                all.addAll(TIPS_2);
                Files.write(f, all, StandardCharsets.UTF_8);
            } else if (Files.readAllLines(f, StandardCharsets.UTF_8).stream()
                    .noneMatch(l -> l.trim().equals(TIPS_2_MARK))) {
                // an existing file predates the 0.9.0 tips: append them, keeping
                // everything already written.
                java.util.ArrayList<String> add = new java.util.ArrayList<>();
                // Files.write ends every line with a line separator. If the old file's last line
                // had no separator, this empty entry ends that line; otherwise it leaves a blank
                // line. Either way, the marker starts on its own line.
                add.add("");
                add.add(TIPS_2_MARK);
                add.addAll(TIPS_2);
                // Append mode keeps every line the user wrote. The marker written here stops this
                // branch on later starts, but if someone deletes the marker line, the newer tips
                // are appended again.
                Files.write(f, add, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            }
            // The file is read back after any write, so built-in lines pass the same filter as
            // user lines: each line is trimmed, and blank lines and lines starting with # are
            // dropped.
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("#")) TIPS.add(t);
            }
        } catch (IOException ex) {
            // The failure is only logged; load returns normally.
            Log.info("Couldn't read village_tips.txt: " + ex.getMessage());
        }
    }

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.TIPS_ON) || TIPS.isEmpty()) return;
        // The interval is minutes times 1200 ticks; for example, 5 minutes fires on every 6000th
        // tick. A value of 0 or less lets every tick pass this check.
        if (++ticks < Config.TIPS_MINUTES.get() * 20 * 60) return;
        ticks = 0;
        // The index advances once per round even when no player is in a village, so the rotation
        // moves on whether or not anyone hears the tip.
        String tip = TIPS.get(next++ % TIPS.size());
        VillageManagerRegistry registry = VillageManagerRegistry.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A null village, or a village with its tips setting off, skips the player.
            VillageManager mgr = registry.findVillageAt(p.serverLevel(), p.blockPosition());
            // per village. Default on.
            if (mgr == null || !MenuExpanderBridge.villageBool(server, mgr.getVillageId(), "additions.village_tips", true)) continue;
            // The tip text switches to white and turns bold off itself, because appended text
            // otherwise takes the green bold style of the prefix.
            p.sendSystemMessage(Component.literal("Village tip: ")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    .append(Component.literal(tip).withStyle(s -> s.withColor(ChatFormatting.WHITE).withBold(false))));
        }
    }
}
