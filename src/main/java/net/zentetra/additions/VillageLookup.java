/*
 * Registers two operator-level (permission 2) subcommands under /village that read the server-wide
 * VillageManagerRegistry afresh on every call, with nothing cached between calls. who scans every
 * village's claim for an owner or member whose name matches case-insensitively and prints one
 * clickable line per match. info resolves its query through find and prints either a pick list or
 * a full detail card. Replies link into each other: village names run info by full id, player
 * names run who, and the location line runs nearest tp.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.names.VillageNames;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code /village who <player>} and {@code /village info <village>}.
 *
 * <p>Replies carry click events: village names open {@code info}, player names open {@code who},
 * and a village's id can be copied to the clipboard in one click.
 */
final class VillageLookup {

    private VillageLookup() {}

    /** Online players plus every owner and member of a village claim. */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (c, b) -> {
        // The LinkedHashSet keeps online names first, in their original order, and drops exact
        // duplicates, so an online player who is also a claim member is suggested once; copies
        // that differ only in case both stay.
        Set<String> names = new LinkedHashSet<>(c.getSource().getOnlinePlayerNames());
        for (VillageManager v : VillageManagerRegistry.get(c.getSource().getServer()).all()) {
            VillageClaim claim = v.claim();
            // An owner's name is only read when the claim has an owner.
            if (claim.hasOwner()) names.add(claim.ownerName());
            for (VillageClaim.Member m : claim.members().values()) names.add(m.name());
        }
        return SharedSuggestionProvider.suggest(names, b);
    };

    /** Village titles, suggested for {@code info}. */
    private static final SuggestionProvider<CommandSourceStack> VILLAGES = (c, b) -> {
        // Titles are not de-duplicated here; Brigadier's suggest filters the list against what has
        // been typed so far.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (VillageManager v : VillageManagerRegistry.get(c.getSource().getServer()).all()) names.add(name(v));
        return SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * Brigadier merges literal nodes of the same name, so this "village" tree joins the one
     * registered by the nearest command. who takes a single word, so a player name cannot contain
     * spaces; info takes the rest of the line, so multi-word titles can be typed.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("village")
                .then(Commands.literal("who").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(PLAYERS)
                                .executes(c -> who(c.getSource(),
                                        StringArgumentType.getString(c, "player")))))
                .then(Commands.literal("info").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("village", StringArgumentType.greedyString())
                                .suggests(VILLAGES)
                                .executes(c -> info(c.getSource(),
                                        StringArgumentType.getString(c, "village"))))));
    }

    /**
     * Pairs a village with the rank the looked-up player holds there, so the reply can be sorted
     * by rank.
     */
    private record Hit(VillageManager village, ClaimRank rank) {}

    /** Everything {@code player} owns or is a member of, sorted by rank, then by village name. */
    private static int who(CommandSourceStack src, String player) {
        String wanted = player.strip();
        java.util.List<Hit> hits = new java.util.ArrayList<>();
        // display starts as the typed text and is overwritten by the stored spelling of each
        // match, so typing "steve" prints "Steve" when a claim stores it that way.
        String display = wanted;
        for (VillageManager v : VillageManagerRegistry.get(src.getServer()).all()) {
            VillageClaim claim = v.claim();
            // The owner is checked first and continue skips the member scan, so each village
            // yields at most one hit, ranked OWNER even if the name is also listed among the
            // members.
            if (claim.hasOwner() && claim.ownerName().equalsIgnoreCase(wanted)) {
                hits.add(new Hit(v, ClaimRank.OWNER));
                display = claim.ownerName();
                continue;
            }
            for (Map.Entry<UUID, VillageClaim.Member> m : claim.members().entrySet()) {
                if (m.getValue().name().equalsIgnoreCase(wanted)) {
                    hits.add(new Hit(v, m.getValue().rank()));
                    display = m.getValue().name();
                    // Only the first member with a matching name counts for this village.
                    break;
                }
            }
        }
        if (hits.isEmpty()) {
            // Returning 0 reports the command as producing no result.
            src.sendFailure(Component.literal(wanted + " doesn't own or belong to any village."));
            return 0;
        }
        // Ranks declared earlier in ClaimRank come first; ties are broken by title in String's
        // case-sensitive order.
        hits.sort(Comparator.comparing((Hit h) -> h.rank().ordinal())
                .thenComparing(h -> name(h.village())));

        // One hit reads "X is in 1 village:" and three hits read "X is in 3 villages:".
        MutableComponent out = Component.literal(display + " is in " + hits.size()
                        + (hits.size() == 1 ? " village:" : " villages:"))
                .withStyle(ChatFormatting.GOLD);
        for (Hit h : hits) {
            // The click uses the full id, so info takes find's exact-id path and opens this
            // village even when several villages share a title.
            String id = h.village().getVillageId().toString();
            out.append(Component.literal("\n- ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(name(h.village())).withStyle(s -> s
                            .withColor(ChatFormatting.AQUA)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/village info " + id))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal("Click for this village's details")))))
                    .append(Component.literal(" - ID: " + shortId(h.village()) + " ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("[" + rankName(h.rank()) + "]")
                            .withStyle(rankColour(h.rank())));
        }
        // The false flag keeps the reply from being echoed to other operators.
        src.sendSuccess(() -> out, false);
        return hits.size();
    }

    /** Details of the one village matching {@code query}, or a list to pick from when several match. */
    private static int info(CommandSourceStack src, String query) {
        String q = query.strip();
        // find returns the exact id match alone, or else the best non-empty tier of id-prefix,
        // exact-name and partial-name matches.
        List<VillageManager> found = find(src, q);
        if (found.isEmpty()) {
            src.sendFailure(Component.literal("No village has the ID or name \"" + q + "\"."));
            return 0;
        }
        if (found.size() > 1) {
            // Several matches: list them, each clickable by its full id.
            MutableComponent out = Component.literal(found.size() + " villages match \"" + q + "\", pick one:")
                    .withStyle(ChatFormatting.GOLD);
            for (VillageManager v : found) {
                out.append(Component.literal("\n- ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(name(v) + " - ID: " + shortId(v)).withStyle(s -> s
                                .withColor(ChatFormatting.AQUA)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/village info " + v.getVillageId()))));
            }
            src.sendSuccess(() -> out, false);
            return found.size();
        }

        VillageManager v = found.get(0);
        VillageManagerRegistry registry = VillageManagerRegistry.get(src.getServer());
        VillageClaim claim = v.claim();
        BlockPos bell = v.getBellPos();
        // When the village has no level, "?" is printed in place of the dimension.
        String dim = v.getLevel() == null ? "?" : v.getLevel().dimension().location().toString();
        String id = v.getVillageId().toString();

        MutableComponent out = Component.literal("— " + name(v) + " —").withStyle(
                ChatFormatting.GOLD, ChatFormatting.BOLD);
        // The full id is shown here because the other lines only show its first eight characters;
        // clicking copies it.
        out.append(line("ID", Component.literal(id).withStyle(s -> s
                .withColor(ChatFormatting.WHITE)
                .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, id))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to copy"))))));
        // The click runs the teleport subcommand with the full id, which that command parses as a
        // UUID.
        out.append(line("Location", Component.literal(
                bell.getX() + ", " + bell.getY() + ", " + bell.getZ() + " (" + dim + ")").withStyle(s -> s
                .withColor(ChatFormatting.WHITE)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/village nearest tp " + id))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to teleport to the village bell"))))));
        // The registry's inactive flag decides between Paused and Running.
        out.append(line("Status", Component.literal(registry.isVillageInactive(v.getVillageId())
                ? "Paused" : "Running").withStyle(ChatFormatting.WHITE)));
        // The value is treated as epoch milliseconds, and a value of 0 or below omits the Founded
        // line. It is formatted as day, short English month and four-digit year, in the server's
        // default time zone.
        long founded = VillageNames.foundedAt(v);
        if (founded > 0) {
            out.append(line("Founded", Component.literal(
                    new java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH)
                            .format(new java.util.Date(founded))).withStyle(ChatFormatting.WHITE)));
        }
        out.append(line("Villagers", Component.literal(String.valueOf(v.getVillagers().size()))
                .withStyle(ChatFormatting.WHITE)));
        out.append(line("Buildings", Component.literal(String.valueOf(v.getBuildings().size()))
                .withStyle(ChatFormatting.WHITE)));
        out.append(line("Owner", claim.hasOwner()
                ? playerName(claim.ownerName())
                : Component.literal("None yet").withStyle(ChatFormatting.WHITE)));
        // Members, one line per listed rank.
        for (ClaimRank rank : ClaimRank.LISTED) {
            // Only ranks in ClaimRank.LISTED get a line, so members of other ranks are never
            // shown. Each pass scans all members again.
            java.util.List<String> names = new java.util.ArrayList<>();
            for (VillageClaim.Member m : claim.members().values()) {
                if (m.rank() == rank) names.add(m.name());
            }
            // A rank with no members prints no line.
            if (names.isEmpty()) continue;
            names.sort(String.CASE_INSENSITIVE_ORDER);
            MutableComponent list = Component.empty();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) list.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                list.append(playerName(names.get(i)));
            }
            // The label pluralises the rank name with an "s": two members of rank FRIEND give
            // "Friends (2)".
            out.append(line(rankName(rank) + "s (" + names.size() + ")", list));
        }
        src.sendSuccess(() -> out, false);
        return 1;
    }

    /**
     * A full id returns that village alone; otherwise id prefixes win over exact names,
     * which win over names merely containing the query.
     */
    private static List<VillageManager> find(CommandSourceStack src, String q) {
        // UUID.toString is lowercase hex, so comparing id prefixes against the lower-cased query
        // makes the prefix match case-insensitive.
        String lower = q.toLowerCase(Locale.ROOT);
        java.util.List<VillageManager> byId = new java.util.ArrayList<>();
        java.util.List<VillageManager> byName = new java.util.ArrayList<>();
        java.util.List<VillageManager> byPart = new java.util.ArrayList<>();
        for (VillageManager v : VillageManagerRegistry.get(src.getServer()).all()) {
            String id = v.getVillageId().toString();
            // An exact full id returns at once and discards anything already gathered in the other
            // lists.
            if (id.equalsIgnoreCase(q)) return List.of(v);
            // Id prefixes only count from four characters on.
            if (lower.length() >= 4 && id.startsWith(lower)) byId.add(v);
            String n = name(v).toLowerCase(Locale.ROOT);
            String custom = VillageNames.customName(v);
            // An exact title, or an exact custom name when one is set, goes to byName; otherwise a
            // title that merely contains the query goes to byPart, so one village never lands in
            // both.
            if (n.equals(lower) || (custom != null && custom.equalsIgnoreCase(q))) byName.add(v);
            else if (n.contains(lower)) byPart.add(v);
        }
        // Tiers never mix: if the query "abcd" is an id prefix of one village and the exact title
        // of another, only the id match is returned.
        return !byId.isEmpty() ? byId : !byName.isEmpty() ? byName : byPart;
    }

    private static Component line(String label, Component value) {
        // The leading newline puts every field on its own row under the heading.
        return Component.literal("\n" + label + ": ").withStyle(ChatFormatting.GRAY).append(value);
    }

    /** A player name that runs {@code who} for that player when clicked. */
    private static Component playerName(String name) {
        return Component.literal(name).withStyle(s -> s
                .withColor(ChatFormatting.WHITE)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village who " + name))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click for " + name + "'s villages"))));
    }

    private static String name(VillageManager v) {
        return VillageNames.plain(v,
                VillageNames.Form.TITLE);
    }
    private static String shortId(VillageManager v) {
        // The first eight characters of the UUID string, its first hex group.
        return v.getVillageId().toString().substring(0, 8);
    }
    private static String rankName(ClaimRank rank) {
        String s = rank.name().toLowerCase(Locale.ROOT);
        // OFFICER becomes "Officer".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static ChatFormatting rankColour(ClaimRank rank) {
        return switch (rank) {
            case OWNER   -> ChatFormatting.GOLD;
            case OFFICER -> ChatFormatting.YELLOW;
            case FRIEND  -> ChatFormatting.GREEN;
            case HOSTILE -> ChatFormatting.RED;
            // Ranks without their own colour are shown in gray.
            default      -> ChatFormatting.GRAY;
        };
    }
}
