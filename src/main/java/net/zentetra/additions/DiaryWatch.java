/*
 * Gives operators two ways to follow villagers' diaries: a live chat feed and an on-demand read of
 * a diary file's tail. Every 1200th tick call writes a WHO line into each villager's diary when
 * its description changes, and rewrites _index.txt listing diary files by villager. line()
 * forwards each new diary entry to watching operators whose nearest village matches the
 * villager's. The watchers set lives only in memory and is rebuilt at login from a flag in the
 * player's persistent data that set() writes. read() finds a villager by entity id, name or id
 * prefix, flushes its diary and shows the last lines through tail().
 */
package net.zentetra.additions;

import com.alex.test.village.brain.VillagerDiary;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * For operators: see the diary of every villager of the village you're in as they write it, or read any one of
 * them on demand.
 *
 * /village diary                       toggle the live feed in your chat
 * /village diary on|off                be explicit
 * /villager journal <who>              open one villager's diary (who = their name, #entity id, or the first 4+ characters of their id)
 * /villager journal lines <n> <who>    the same, with the last n lines (1-200)
 */

public final class DiaryWatch {

    /**
     * In-memory only; onLogin re-adds an operator whose TAG flag is still set, and it is emptied
     * when the server stops.
     */
    private static final Set<UUID> watchers = new HashSet<>();
    /**
     * Player persistent-data key holding the feed choice between sessions.
     */
    private static final String TAG = "zentetra_additions_diary_chat";

    // name the diary files so they can be told apart when listed on disk (only while on)
    private static int ticks;
    static void tick(net.minecraft.server.MinecraftServer server) {
        // Counts calls, not time, and does the work on every 1200th call.
        if (++ticks % 1200 != 0) return; // ~once a minute
        // With DIARY_ALWAYS on, diaries are switched on again at every run, overriding other
        // changes to the flag.
        if (Config.on(Config.DIARY_ALWAYS)) VillagerDiary.enabled = true;
        try { nameTheFiles(server); } catch (RuntimeException | LinkageError e) { /* cosmetic */ }
    }

    /**
     * Last WHO text written per villager, so a WHO line is only logged again when the name, job or
     * village changes.
     */
    private static final java.util.Map<UUID, String> named = new java.util.HashMap<>();
    private static net.minecraft.server.MinecraftServer namedFor; // forget the names on a new world
    private static void nameTheFiles(net.minecraft.server.MinecraftServer server) {
        if (!VillagerDiary.enabled) return;
        if (server != namedFor) { named.clear(); namedFor = server; }
        var index = new java.util.ArrayList<String>(); // "<uuid8>.log  <name> (<job>), <village>"
        for (var m : com.alex.test.village.VillageManagerRegistry.get(server).all()) {
            String village = VillageAudience.name(m);
            for (var v : m.getVillagers()) {
                var n = v.puppet();
                // An unloaded puppet falls back to the model's stored name; villagers with no name
                // at all are left out of both the index and the WHO lines.
                String name = n != null ? n.getName().getString() : v.name();
                if (name == null) continue;
                String job = n != null && n.getProfession() != null ? n.getProfession().displayName() : "";
                String who = name + (job.isEmpty() ? "" : " (" + job + ")") + ", " + village;
                // The file name is the first 8 characters of the villager's UUID plus ".log", the
                // same name read() opens.
                index.add(v.npcId.toString().substring(0, 8) + ".log  " + who);
                // A villager without a brain or level isn't added to named, so it is tried again
                // on the next run.
                if (who.equals(named.get(v.npcId)) || v.brain() == null || m.getLevel() == null) continue; // already written
                try {
                    v.brain().diary().log(VillagerDiary.ts(m.getLevel()) + " WHO " + who);
                    named.put(v.npcId, who);
                } catch (RuntimeException | LinkageError e) { /* cosmetic */ }
            }
        }
        if (index.isEmpty()) return; // no villagers yet
        // The prefix "xxxxxxxx.log" plus two spaces is 14 characters, so the sort runs
        // case-insensitively on the "name (job), village" part.
        index.sort(java.util.Comparator.comparing(s -> s.substring(14).toLowerCase(java.util.Locale.ROOT)));
        try {
            // The same folder read() takes diary files from, under the server's directory.
            Path dir = server.getServerDirectory().resolve("villager-diaries");
            Files.createDirectories(dir);
            Files.write(dir.resolve("_index.txt"), index, StandardCharsets.UTF_8); // rewritten whole each time
        } catch (java.io.IOException e) { /* cosmetic */ }
    }

    static void onLogin(ServerPlayer p) {
        // resume the feed if they left it on, operators only
        if (p.getPersistentData().getBoolean(TAG) && p.hasPermissions(2)) watchers.add(p.getUUID());
    }

    /** Sends a diary line to the watching operators standing in that villager's village. */
    public static void line(UUID npcId, String text) {
        // Returns at once when no one watches, so ordinary diary writing pays for no search.
        if (watchers.isEmpty() || npcId == null) return;
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        try {
            com.alex.test.village.VillageManager mgr = null;
            com.alex.test.village.VillagerModel model = null;
            // Searches every village for the model; the first village holding it wins.
            for (var m : com.alex.test.village.VillageManagerRegistry.get(server).all()) {
                var v = m.getModel(npcId);
                if (v != null) { mgr = m; model = v; break; }
            }
            if (mgr == null || mgr.getLevel() == null) return; // not a villager of a loaded village
            var npc = model.puppet(); // its puppet need not be loaded
            String name = npc != null ? npc.getName().getString() : model.name();
            // The job suffix is dropped when the puppet isn't loaded, since only the puppet
            // supplies a profession.
            String job = npc != null && npc.getProfession() != null ? " (" + npc.getProfession().displayName() + ")" : "";
            var msg = Component.literal("📖 " + name + job + ": ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal(text).withStyle(ChatFormatting.GRAY));
            // only watchers in the same level whose nearest village is this villager's
            var reg = com.alex.test.village.VillageManagerRegistry.get(server);
            // Loops over a snapshot, so a change to watchers during the loop can't disturb it.
            for (UUID id : java.util.List.copyOf(watchers)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // Offline players, players no longer at permission level 2 and players in another
                // level are skipped but stay in the set.
                if (p == null || !p.hasPermissions(2) || p.level() != mgr.getLevel()) continue;
                // The player's nearest village, as findNearestVillage reports it for the 256
                // argument, must be this villager's; with none found, nothing is sent.
                var here = reg.findNearestVillage(p.serverLevel(), p.blockPosition(), 256);
                if (here != null && here.getVillageId().equals(mgr.getVillageId())) p.sendSystemMessage(msg);
            }
        } catch (RuntimeException | LinkageError e) { /* the feed must never break diary writing */ }
    }

    /**
     * Brigadier merges the two "villager" registrations into one tree, so "journal <who>" and
     * "journal lines <n> <who>" live side by side. The greedy strings let names contain spaces.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Without on or off, the command flips the current state, judged by membership in
        // watchers.
        d.register(Commands.literal("village").then(Commands.literal("diary")
            .requires(s -> s.hasPermission(2))
            .executes(c -> set(c.getSource().getPlayerOrException(), !watchers.contains(c.getSource().getPlayerOrException().getUUID())))
            .then(Commands.literal("on").executes(c -> set(c.getSource().getPlayerOrException(), true)))
            .then(Commands.literal("off").executes(c -> set(c.getSource().getPlayerOrException(), false)))));
        // /villager journal <who>
        d.register(Commands.literal("villager").then(Commands.literal("journal")
            .requires(s -> s.hasPermission(2))
            .then(Commands.argument("who", StringArgumentType.greedyString())
                .executes(c -> read(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "who"), 15)))));
        // /villager journal lines <n> <who>
        d.register(Commands.literal("villager").then(Commands.literal("journal")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("lines")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 200))
                    .then(Commands.argument("who", StringArgumentType.greedyString())
                        .executes(c -> read(c.getSource().getPlayerOrException(),
                            StringArgumentType.getString(c, "who"), IntegerArgumentType.getInteger(c, "n"))))))));
    }

    /**
     * Stores the choice in the player's persistent data so onLogin can restore it; returns 1 as
     * the command's success count.
     */
    private static int set(ServerPlayer p, boolean on) {
        if (on) watchers.add(p.getUUID()); else watchers.remove(p.getUUID());
        p.getPersistentData().putBoolean(TAG, on);
        p.sendSystemMessage(Component.literal(on
            ? "Villager diaries in chat: ON. You'll see the diary of every villager of the village you're in, as it's written. /village diary off to stop."
            : "Villager diaries in chat: OFF. They're still recorded: /villager journal <name> to read one.")
            .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Returns 1 after showing the diary and 0 when no villager matches or the player lacks
     * permission.
     */
    private static int read(ServerPlayer p, String who, int lines) {
        var server = p.server;
        // find the villager: by #entity id, by their (case-insensitive) name or by id prefix
        com.alex.test.village.VillageManager mgr = null;
        com.alex.test.village.VillagerModel model = null;
        String w = who.trim();
        for (var m : com.alex.test.village.VillageManagerRegistry.get(server).all()) {
            for (var v : m.getVillagers()) {
                var n = v.puppet();
                // "#1234" matches only a loaded puppet whose entity id is 1234. Any other text
                // matches the puppet's or model's name ignoring case, or a UUID prefix of at least
                // 4 lowercased characters. The first match across all villages wins.
                boolean match = w.startsWith("#") ? n != null && w.equals("#" + n.getId())
                    : n != null && n.getName().getString().equalsIgnoreCase(w)
                          || v.name() != null && v.name().equalsIgnoreCase(w)
                          || w.length() >= 4 && v.npcId.toString().startsWith(w.toLowerCase());
                if (match) { mgr = m; model = v; break; }
            }
            if (model != null) break;
        }
        if (model == null) {
            p.sendSystemMessage(Component.literal("No villager called \"" + w + "\".").withStyle(ChatFormatting.RED));
            return 0;
        }
        // the player's rank in the village is looked up, but only operators may read
        boolean member = false;
        try {
            var claim = mgr.claim();
            var rank = claim == null ? null : claim.rankOf(p.getUUID());
            member = rank != null && rank.name().matches("OWNER|OFFICER|FRIEND");
        } catch (RuntimeException | LinkageError e) { /* no claim engine */ }
        // Checked again here even though the command already requires level 2.
        if (!p.hasPermissions(2)) {
            p.sendSystemMessage(Component.literal("Only operators can read villagers' diaries.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Flushing first puts freshly logged lines on disk before the file is read; if it fails,
        // the older contents are shown.
        try { model.brain().diary().flush(); } catch (RuntimeException | LinkageError e) { /* read what is already on disk */ }
        String name = model.puppet() != null ? model.puppet().getName().getString() : model.name();
        Path file = server.getServerDirectory().resolve("villager-diaries")
            .resolve(model.npcId.toString().substring(0, 8) + ".log");
        List<String> tail = tail(file, lines);
        p.sendSystemMessage(Component.literal("📖 " + name + "'s diary (last " + tail.size() + " lines)").withStyle(ChatFormatting.GOLD));
        if (tail.isEmpty()) p.sendSystemMessage(Component.literal("  Nothing written yet.").withStyle(ChatFormatting.GRAY));
        for (String l : tail) p.sendSystemMessage(Component.literal("  " + l).withStyle(ChatFormatting.GRAY));
        // The hint appears when the tail filled the full count, meaning older lines may exist.
        if (tail.size() >= lines) p.sendSystemMessage(Component.literal("  More: /villager journal lines <1-200> " + name).withStyle(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Last {@code n} diary lines without reading the whole file: take the last 64 KiB, skip the
     * first (maybe cut) line and show the rest. Blank and separator lines aren't shown.
     */
    private static List<String> tail(Path file, int n) {
        List<String> out = new ArrayList<>();
        // A missing file gives an empty list, which read() reports as nothing written yet.
        if (!Files.exists(file)) return out;
        try (var f = new java.io.RandomAccessFile(file.toFile(), "r")) {
            // From a 100,000-byte file, from is 34,464 and the last 65,536 bytes are read; a
            // smaller file is read whole from 0.
            long len = f.length(), from = Math.max(0, len - 65536);
            // The cast is exact because len - from is never more than 65,536.
            byte[] buf = new byte[(int) (len - from)];
            f.seek(from); f.readFully(buf);
            // The cut may fall inside a line or a multi-byte character, which is why the first
            // piece is skipped whenever from > 0.
            String[] all = new String(buf, StandardCharsets.UTF_8).split("\\R");
            // With 500 pieces and n = 15 the loop starts at 485. Filtered lines are not replaced,
            // so fewer than n lines can come back.
            for (int i = Math.max(from > 0 ? 1 : 0, all.length - n); i < all.length; i++) {
                String l = all[i].strip();
                if (!l.isEmpty() && !l.startsWith("━") && !l.startsWith("═")) out.add(l);
            }
        } catch (java.io.IOException e) { /* unreadable: show what was collected */ }
        // After an IOException the lines gathered so far are returned rather than an error.
        return out;
    }

    /**
     * Only static members; never instantiated.
     */
    private DiaryWatch() {}
}
