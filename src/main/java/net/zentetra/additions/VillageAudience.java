/*
 * Decides which online players receive each village chat message, and saves what the others miss.
 * Membership comes from claim rank once a village has an owner, or from standing inside it before
 * that. "Here" filters members by notify mode and nearness. Urgent alerts for away URGENT members
 * are queued and paced by three static maps keyed by player UUID. Other missed lines go into
 * per-player, per-village catch-up digests that tick replays when the player is next near that
 * village. All of this state is kept in memory only, while each player's mode is stored in their
 * persistent data.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Who hears what; the shared rules for every message a village sends to chat. Two questions:
 * <em>is this person here</em> (somewhere the village can reach them: inside its land or near its
 * bell), and <em>what does this person want</em> (their notify mode, /village notify). Away members
 * get short urgent alerts or a saved catch-up for when they're back.
 */
final class VillageAudience {
    /**
     * Key under which the chosen mode's enum name is stored in the player's persistent data.
     */
    private static final String MODE_TAG = "zentetra_additions:notify";

    /** Personal notification mode, remembered in the player's persistent data. */
    enum Mode {
        /** Everything, from every village, wherever you are. */
        ALL,
        /** Full news from your current village; from away villages only urgent alerts (+ saved notes). */
        URGENT,
        /** Only your current village; the others are saved for a catch-up. */
        HOME,
        /** No village chatter at all. */
        OFF;
    }

    /**
     * Falls back to URGENT both when nothing is stored, because the lookup yields an empty string,
     * and when the stored text is not a Mode name, because valueOf throws
     * IllegalArgumentException, which the RuntimeException catch takes.
     */
    static Mode mode(ServerPlayer p) {
        try {
            String s = p.getPersistentData().getString(MODE_TAG);
            return s.isEmpty() ? Mode.URGENT : Mode.valueOf(s);
        } catch (RuntimeException ignored) {
            return Mode.URGENT;
        }
    }

    static void setMode(ServerPlayer p, Mode m) {
        p.getPersistentData().putString(MODE_TAG, m.name());
    }

    /** Belongs to this village (owner, officer or friend). */
    private static boolean member(ServerPlayer p, VillageManager mgr) {
        // An unclaimed or ownerless village has no members at all. Any rank other than the three
        // listed, including none, counts as not belonging.
        VillageClaim claim = mgr.claim();
        if (claim == null || !claim.hasOwner()) return false;
        ClaimRank rank = claim.rankOf(p.getUUID());
        return rank == ClaimRank.OWNER || rank == ClaimRank.OFFICER || rank == ClaimRank.FRIEND;
    }

    private static boolean claimed(VillageManager mgr) {
        VillageClaim claim = mgr.claim();
        return claim != null && claim.hasOwner();
    }

    /** Close enough for the village's voices to reach them: within its inflated border box, inside
     *  the village, or within a generous distance of its bell. */
    static boolean near(ServerPlayer p, VillageManager mgr) {
        // A player in another dimension, or a village with no level, is never near.
        if (mgr.getLevel() == null || p.level() != mgr.getLevel()) return false;
        int r = Config.NEWS_NEAR.get();
        try {
            // A non-null border box decides on its own, and the contains and bell fallbacks below
            // run only when the box is null or borderBounds throws. The box grows by r sideways
            // and by at least 64 blocks vertically.
            AABB box = mgr.borderBounds();
            if (box != null)
                return box.inflate(r, Math.max(r, 64), r).contains(p.position());
        } catch (RuntimeException | LinkageError ignored) {}
        if (mgr.contains(p.blockPosition())) return true;
        BlockPos bell = mgr.getBellPos();
        // Squared distances are compared, to avoid a square root. With r = 32 the bell reach is
        // 128 blocks, so the limit is 16384.
        return bell != null && bell.distSqr(p.blockPosition()) <= (double) (r + 96) * (r + 96);
    }

    /** The village's folk who are online (member-based once claimed, inside-based before). */
    static List<ServerPlayer> members(MinecraftServer server, VillageManager mgr) {
        ArrayList<ServerPlayer> out = new ArrayList<>();
        boolean claimed = claimed(mgr);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Claimed villages count members wherever they are, even in another dimension.
            // Unclaimed ones count only players standing inside them in the same level.
            boolean in = claimed ? member(p, mgr)
                    : mgr.getLevel() != null && p.level() == mgr.getLevel() && mgr.contains(p.blockPosition());
            if (in) out.add(p);
        }
        return out;
    }

    /** Members whose chat rules let them hear the village right now (an OFF townie is out). */
    static List<ServerPlayer> here(MinecraftServer server, VillageManager mgr) {
        ArrayList<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : members(server, mgr)) {
            Mode m = mode(p);
            if (m == Mode.OFF) continue;
            // ALL members hear from anywhere. URGENT and HOME members must be near.
            if (m == Mode.ALL || near(p, mgr)) out.add(p);
        }
        return out;
    }

    /** Members of a claimed village who aren't near it now and don't hear everything anyway. */
    private static List<ServerPlayer> away(MinecraftServer server, VillageManager mgr) {
        ArrayList<ServerPlayer> out = new ArrayList<>();
        // Unclaimed villages only count players who are inside, so they would hardly ever be away
        // anyway.
        if (!claimed(mgr)) return out; // unclaimed villages have no members elsewhere
        for (ServerPlayer p : members(server, mgr)) {
            Mode m = mode(p);
            // OFF members get nothing and ALL members already hear everything via here, so only
            // URGENT and HOME members can be away.
            if (m == Mode.OFF || m == Mode.ALL) continue;
            if (!near(p, mgr)) out.add(p);
        }
        return out;
    }

    /** Whether anyone at all is linked to the village. */
    static boolean anyone(MinecraftServer server, VillageManager mgr) {
        return !members(server, mgr).isEmpty();
    }

    /**
     * An ordinary flavour message; sent to those here, and saved for the away members (when catch-up
     * is on). Returns the recipients so callers can react.
     */
    static List<ServerPlayer> routine(MinecraftServer server, VillageManager mgr, Component msg) {
        return routine(server, mgr, msg, null);
    }

    /** As above but skipping [except] (same catch-up). */
    static List<ServerPlayer> routine(MinecraftServer server, VillageManager mgr, Component msg,
                                      ServerPlayer except) {
        // Copies the list so removeIf does not alter the one here returned. The excluded player is
        // matched by UUID rather than by object.
        ArrayList<ServerPlayer> to = new ArrayList<>(here(server, mgr));
        if (except != null) to.removeIf(recipient -> recipient.getUUID().equals(except.getUUID()));
        for (ServerPlayer p : to) p.sendSystemMessage(msg);
        if (Config.on(Config.NEWS_CATCH_UP)) {
            // Away URGENT and HOME members alike get the full text saved, since routine lines are
            // never sent away.
            for (ServerPlayer p : away(server, mgr)) save(p, mgr, BriefLine.full(msg));
        }
        return to;
    }

    /** A headline: everyone here hears the full message; away URGENT members get the short line
     *  (paced), other away members get it saved for the catch-up. */
    static List<ServerPlayer> urgent(MinecraftServer server, VillageManager mgr, Component full, String compact) {
        List<ServerPlayer> to = here(server, mgr);
        for (ServerPlayer p : to) p.sendSystemMessage(full);
        urgentAway(server, mgr, compact);
        return to;
    }

    /** The away half of {@link #urgent} alone; follows the same pacing and catch-up rules. */
    static void urgentAway(MinecraftServer server, VillageManager mgr, String compact) {
        long now = server.getTickCount();
        for (ServerPlayer p : away(server, mgr)) {
            // The only away modes are URGENT and HOME, so this branch is for HOME members, who get
            // the compact line saved but never sent.
            if (mode(p) != Mode.URGENT) {
                if (Config.on(Config.NEWS_CATCH_UP)) save(p, mgr, compact);
                continue;
            }
            // A village that already reached this player recently gets saved instead of sent again.
            var perVillage = sentAt.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
            Long last = perVillage.get(mgr.getVillageId());
            // The per-village cooldown is in ticks, at 1200 a minute. For example, 5 minutes gives
            // 6000 ticks, so a second alert from the same village within that span is saved
            // instead.
            if (last != null && now - last < (long) Config.NEWS_VILLAGE_MINUTES.get() * 1200) {
                if (Config.on(Config.NEWS_CATCH_UP)) save(p, mgr, compact);
                continue;
            }
            var q = pending.computeIfAbsent(p.getUUID(), k -> new LinkedHashMap<>());
            Pending had = q.get(mgr.getVillageId());
            // A village keeps its first queued text, and later alerts only raise its count until
            // the queue is flushed.
            if (had == null) q.put(mgr.getVillageId(), new Pending(name(mgr), compact, 1));
            else q.put(mgr.getVillageId(), new Pending(had.village(), had.first(), had.count() + 1));
            // The flush may be held back by the per-player pacing, in which case tick sends the
            // queue a second or so later.
            flush(p, now);
        }
    }

    // ---- URGENT pacing: one short line per player per few seconds, queued alerts summarised ----

    private record Pending(String village, String first, int count) {}

    /**
     * Per player, urgent alerts not yet sent, keyed by village in the order first queued, so the
     * summary lists the earliest villages.
     */
    private static final Map<UUID, LinkedHashMap<UUID, Pending>> pending = new HashMap<>();
    /**
     * Per player and village, the tick when an alert line last covered that village, used for the
     * per-village cooldown.
     */
    private static final Map<UUID, Map<UUID, Long>> sentAt = new HashMap<>();
    /**
     * Per player, the tick of the last urgent line sent, used for per-player pacing.
     */
    private static final Map<UUID, Long> lastLine = new HashMap<>();

    private static void flush(ServerPlayer p, long now) {
        var q = pending.get(p.getUUID());
        if (q == null || q.isEmpty()) return;
        Long last = lastLine.get(p.getUUID());
        // Paces sends to one line per NEWS_PLAYER_SECONDS, converted to ticks at 20 a second. The
        // queue is kept intact until then.
        if (last != null && now - last < (long) Config.NEWS_PLAYER_SECONDS.get() * 20) return;
        Component line;
        // A lone alert is sent plainly. Anything more becomes a summary.
        if (q.size() == 1 && q.values().iterator().next().count() == 1) {
            Pending one = q.values().iterator().next();
            line = Component.literal("[" + one.village() + "] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(one.first()).withStyle(ChatFormatting.YELLOW));
        } else {
            int total = q.values().stream().mapToInt(Pending::count).sum();
            // First two villages' lines, then a tail count.
            ArrayList<String> parts = new ArrayList<>();
            int shown = 0;
            for (Pending v : q.values()) {
                // The check runs before the increment, so the third village adds the tail and
                // stops. With villages A (2 alerts), B (1) and C (1), the line reads "⚠ 4 urgent
                // alerts from 3 villages: [A] … (+1 more); [B] …; and 1 more village".
                if (shown++ == 2) { parts.add("and " + (q.size() - 2) + " more village" + (q.size() - 2 == 1 ? "" : "s")); break; }
                parts.add("[" + v.village() + "] " + v.first() + (v.count() > 1 ? " (+" + (v.count() - 1) + " more)" : ""));
            }
            line = Component.literal("⚠ " + total + " urgent alerts"
                            + (q.size() > 1 ? " from " + q.size() + " villages" : "") + ": ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(String.join("; ", parts)).withStyle(ChatFormatting.YELLOW));
        }
        p.sendSystemMessage(line);
        lastLine.put(p.getUUID(), now);
        var perVillage = sentAt.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
        // Every village in the summary starts its cooldown now, even those folded into the tail
        // count.
        for (UUID v : q.keySet()) perVillage.put(v, now);
        q.clear();
    }

    // ---- CATCH-UP: per (player, village) digest, revived on return ----

    private static final class Saved {
        /**
         * Parallel lists: counts[i] is how many times lines[i] arrived.
         */
        final List<String> lines = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();
        String village;
        int dropped; // saved lines pushed out of the ring (for the "...and N older" line)
    }

    private static final Map<UUID, Map<UUID, Saved>> saved = new HashMap<>();
    private static final int SAVE_MAX = 30;
    private static final int SHOW_MAX = 6;
    private static int ticks;

    private static void save(ServerPlayer p, VillageManager mgr, String text) {
        var s = saved.computeIfAbsent(p.getUUID(), k -> new HashMap<>())
                .computeIfAbsent(mgr.getVillageId(), k -> new Saved());
        // Refreshed on every save, so the digest uses the village's latest name.
        s.village = name(mgr);
        int i = s.lines.indexOf(text);
        // A repeated text raises its count in place and keeps its original position.
        if (i >= 0) { s.counts.set(i, s.counts.get(i) + 1); return; }
        // Keeps at most SAVE_MAX lines, dropping the oldest and remembering how many went.
        if (s.lines.size() >= SAVE_MAX) { s.lines.remove(0); s.counts.remove(0); s.dropped++; }
        s.lines.add(text);
        s.counts.add(1);
    }

    /** Once a second: drain URGENT queues, and revive catch-up digests for players now near their village. */
    static void tick(MinecraftServer server) {
        // Counts calls rather than reading server ticks. Queues drain every 20th call, and digests
        // are checked every 40th.
        if (++ticks % 20 != 0) return;
        long now = server.getTickCount();
        if (!pending.isEmpty()) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) flush(p, now);
        }
        if (ticks % 40 != 0 || saved.isEmpty()) return;
        var reg = VillageManagerRegistry.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Map<UUID, Saved> mine = saved.get(p.getUUID());
            if (mine == null || mine.isEmpty()) continue;
            // Iterates over a copy of the keys because entries are removed inside the loop.
            for (UUID vid : List.copyOf(mine.keySet())) {
                VillageManager mgr = reg.get(vid);
                // Digests for villages the registry no longer knows are thrown away.
                if (mgr == null) { mine.remove(vid); continue; }
                if (!near(p, mgr)) continue;
                Saved s = mine.remove(vid);
                // The digest was already removed above, so an OFF player's saved lines are
                // discarded, not kept.
                if (mode(p) == Mode.OFF || s.lines.isEmpty()) continue;
                int total = s.lines.size() + s.dropped;
                p.sendSystemMessage(Component.literal("While you were away from " + inName(mgr) + ":")
                        .withStyle(ChatFormatting.GOLD));
                int from = Math.max(0, s.lines.size() - SHOW_MAX);
                for (int i = from; i < s.lines.size(); i++) {
                    p.sendSystemMessage(Component.literal("  • " + s.lines.get(i)
                                    + (s.counts.get(i) > 1 ? " (x" + s.counts.get(i) + ")" : ""))
                            .withStyle(ChatFormatting.GRAY));
                }
                if (total > SHOW_MAX) {
                    p.sendSystemMessage(Component.literal("  ...and " + (total - SHOW_MAX) + " older. ")
                            .withStyle(ChatFormatting.DARK_GRAY)
                            .append(Component.literal("[Dashboard]").withStyle(st -> st.withColor(ChatFormatting.GREEN)
                                    .withClickEvent(new ClickEvent(
                                            ClickEvent.Action.RUN_COMMAND,
                                            "/village dashboard")))));
                }
            }
            // Removes the player's empty map so saved.isEmpty() can skip the whole pass.
            if (mine.isEmpty()) saved.remove(p.getUUID());
        }
    }

    /** Drop a player's pacing state. */
    static void forget(UUID player) {
        // Clears only the pacing state. Catch-up digests in saved are left for the player's
        // return.
        pending.remove(player);
        lastLine.remove(player);
        sentAt.remove(player);
    }

    // ---- /village notify ----

    static int notify(ServerPlayer p, String choice) {
        Mode m;
        try {
            // Accepts any case, using Locale.ROOT so the uppercasing does not depend on the server
            // locale.
            m = Mode.valueOf(choice.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            p.sendSystemMessage(Component.literal("Choose all, urgent, home or off.").withStyle(ChatFormatting.RED));
            // The return value is the command result: 0 on an unknown choice, 1 on success.
            return 0;
        }
        setMode(p, m);
        p.sendSystemMessage(Component.literal("Village news: " + m.name().toLowerCase(Locale.ROOT) + ". ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(describe(m)).withStyle(ChatFormatting.GRAY)));
        return 1;
    }

    /** Shows the current mode and how to change it. */
    static int showNotify(ServerPlayer p) {
        Mode m = mode(p);
        p.sendSystemMessage(Component.literal("Village news: " + m.name().toLowerCase(Locale.ROOT) + ". ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(describe(m) + " Change it with /village notify all | urgent | home | off.")
                        .withStyle(ChatFormatting.GRAY)));
        return 1;
    }

    private static String describe(Mode m) {
        return switch (m) {
            case ALL -> "Every message from all your villages, wherever you are.";
            case URGENT -> "Everything from the village you're in; from your other villages, only short "
                    + "urgent alerts (attacks, raids), and a catch-up when you go back.";
            case HOME -> "Only the village you're in; a catch-up when you go back to the others.";
            case OFF -> "No village messages at all.";
        };
    }

    // ---- helpers shared with the hooks ----

    /**
     * The member village whose bell the person stands nearest, or null when they belong to none.
     */
    static VillageManager homeOf(ServerPlayer p) {
        VillageManager best = null;
        double bestD = Double.MAX_VALUE;
        for (VillageManager mgr : VillageManagerRegistry.get(p.server).all()) {
            if (!member(p, mgr)) continue;
            BlockPos bell = mgr.getBellPos();
            // A village with no bell or in another level scores 1e18, so it is picked only if no
            // member village has a reachable bell. On equal distances the first village listed is
            // kept.
            double dd = (bell != null && mgr.getLevel() == p.level()) ? bell.distSqr(p.blockPosition()) : 1e18;
            if (best == null || dd < bestD) { best = mgr; bestD = dd; }
        }
        return best;
    }

    /** The inline village name with its first letter capitalised, for the start of a sentence. */
    static String startName(VillageManager mgr) {
        String n = inName(mgr);
        // An empty name is returned unchanged.
        return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    static String inName(VillageManager mgr) {
        // Asks NameStyles for the inline form (flag true) and falls back to the plain name when
        // the result is null or blank.
        String named = NameStyles.villageName(mgr, "chat", true);
        if (named != null && !named.isBlank()) return named;
        return name(mgr);
    }

    static String name(VillageManager mgr) {
        String named = NameStyles.villageName(mgr, "chat", false);
        // Without a styled name, fall back to the hook's title, then the claim owner or bell position.
        if (named == null) named = VillageNameHook.title(mgr);
        if (named != null && !named.isBlank()) return named;
        VillageClaim claim = mgr.claim();
        if (claim != null && claim.hasOwner() && claim.ownerName() != null && !claim.ownerName().isBlank()) {
            return claim.ownerName() + "'s village";
        }
        BlockPos b = mgr.getBellPos();
        // The last resort uses the bell's X and Z; with no bell the text is "a village".
        return b == null ? "a village" : "the village at " + b.getX() + ", " + b.getZ();
    }

    /** The villager's profession, or null when it has no entity. */
    static Profession job(VillagerModel model) {
        NpcEntity npc = model.puppet();
        // Asks the puppet entity for the profession. A model with no puppet gives null.
        return npc == null ? null : npc.getProfession();
    }

    private VillageAudience() {}
}
