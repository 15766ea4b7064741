/*
 * Registers two operator-only commands at permission level 2. The give command stamps one
 * prototype stack to a single village, picked by ID prefix, and hands copies of it to each target.
 * The unstamp command strips the stamp from every bound stack in the targets' inventories, except
 * items in the zentetra namespace. The village argument goes through strip both while suggesting
 * and while running, so Tab completion and execution accept the same ID:xxxxxxxx or bare-hex
 * forms. Registry failures are swallowed, so they show no suggestions or a failure message instead
 * of throwing.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * {@code give <targets> <item> <count> <village>}: hands out items that are
 * already stamped to the {@link VillageManager} whose ID starts with
 * {@code village}. Also registers {@code unstamp}, which takes the stamp off
 * again.
 *
 * <p>The village argument is a string with suggestions rather than a custom
 * argument type.
 */
final class VillageGive {

    /**
     * Builds both command trees; ctx is needed by the item argument to resolve item IDs. Only the
     * full four-argument give form executes, and integer(1) makes the parser reject a count below
     * 1 before run is reached. The greedy string lets the village argument take the rest of the
     * line, spaces included, which strip then trims.
     */
    static void register(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
        d.register(Commands.literal("give")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(ctx))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .then(Commands.argument("village", StringArgumentType.greedyString())
                                                .suggests(VillageGive::suggest)
                                                .executes(VillageGive::run))))));

        // Operators can undo stamps by hand.
        d.register(Commands.literal("unstamp")
                .requires(s -> s.hasPermission(2))
                .executes(c -> unstamp(c.getSource(), List.of(c.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(c -> unstamp(c.getSource(), EntityArgument.getPlayers(c, "targets")))));
    }

    private VillageGive() {}

    // --- unstamp ---

    private static int unstamp(CommandSourceStack src, Collection<ServerPlayer> targets) {
        // Replaces every bound stack from another namespace with VillageStamps.plain of it, across
        // all slots of each target. The number of replaced stacks is the command result, so 0
        // means nothing changed. The no-argument form passes only the executing player, and
        // getPlayerOrException fails the command when the source is not a player.
        int total = 0;
        for (ServerPlayer p : targets) {
            var inv = p.getInventory();
            // Counts stacks, not items: one bound stack of 64 adds one.
            int n = 0;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                var s = inv.getItem(i);
                // ZenteTra's own tokens keep their stamp; every other stamped item loses it.
                if (!s.isEmpty() && VillageTokenBinding.isBound(s)
                        && !"zentetra".equals(BuiltInRegistries.ITEM
                        .getKey(s.getItem()).getNamespace())) {
                    inv.setItem(i, VillageStamps.plain(s));
                    n++;
                }
            }
            // Only a player whose inventory changed is marked dirty and has the inventory menu
            // re-synced.
            if (n > 0) {
                inv.setChanged();
                p.inventoryMenu.broadcastChanges();
            }
            total += n;
        }
        // The sendSuccess lambda needs an effectively final copy of the running total.
        final int t = total;
        // Two replaced stacks read "from 2 stacks"; one reads "from 1 stack".
        src.sendSuccess(() -> Component.literal(t == 0 ? "No village-stamped items found."
                : "Removed the village stamp from " + t + " stack" + (t == 1 ? "" : "s")
                + " (ZenteTra tokens kept)."), true);
        return total;
    }

    // --- ID: suggestions ---

    /** The first 8 hex digits of the village's UUID. */
    private static String shortId(VillageManager v) {
        // UUID.toString is lower-case hex with its first dash at index 8, so this is the whole
        // first group, e.g. 3fa2b9c1. This is why typed text is lower-cased before matching.
        return v.getVillageId().toString().substring(0, 8);
    }

    /**
     * Completes {@code ID:xxxxxxxx} from the live village list, matching the
     * typed text as a prefix of each short ID.
     */
    private static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> c,
                                                          SuggestionsBuilder b) {
        try {
            // getRemaining is the text typed so far for this argument. strip turns "ID: 3FA" into
            // "3fa", and an empty result prefix-matches every village, so Tab lists them all.
            String typed = strip(b.getRemaining());
            for (var v : VillageManagerRegistry.get(c.getSource().getServer()).all()) {
                String id = shortId(v);
                if (id.startsWith(typed)) {
                    b.suggest("ID:" + id, Component.literal(where(v)));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Suggestions failing must never break the command itself.
        }
        // Always returns the builder's future, holding whatever was added before any failure.
        return b.buildFuture();
    }

    /** What the player sees next to the ID: a place, because the hex means nothing. */
    private static String where(VillageManager v) {
        // Builds e.g. "Village at 120 64 -35 in overworld". A missing bell drops the coordinates
        // and a missing level drops the dimension; any runtime failure falls back to "Village".
        try {
            var bell = v.getBellPos();
            String dim = v.getLevel() == null ? "" : " in " + v.getLevel().dimension().location().getPath();
            return bell == null
                    ? "Village" + dim
                    : "Village at " + bell.getX() + " " + bell.getY() + " " + bell.getZ() + dim;
        } catch (RuntimeException ignored) {
            return "Village";
        }
    }

    /** Accept {@code ID:xxxx} or the bare hex, with any case or whitespace. */
    private static String strip(String raw) {
        // "  id: 3FA2B9C1 " trims, loses the case-insensitive ID: prefix, trims again and
        // lower-cases to "3fa2b9c1". Locale.ROOT keeps the lower-casing independent of the server
        // locale.
        String s = raw.trim();
        if (s.regionMatches(true, 0, "ID:", 0, 3)) {
            s = s.substring(3).trim();
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves the arguments, finds exactly one village, bounds the count by the item's stack
     * size, stamps one prototype, then gives copies. Every refusal returns 0.
     */
    private static int run(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        ItemInput input = ItemArgument.getItem(c, "item");
        int count = IntegerArgumentType.getInteger(c, "count");
        String id = strip(StringArgumentType.getString(c, "village"));

        // Blank input or a bare ID: strips to empty, which would prefix-match every village.
        if (id.isEmpty()) {
            src.sendFailure(Component.literal("Add a village ID, like ID:3fa2b9c1 (press Tab for the list)."));
            return 0;
        }

        // Prefix match so the short ID is enough; refuse to guess when it
        // matches more than one village.
        List<VillageManager> hits;
        try {
            // Matching uses the full UUID string, so typing more than eight characters, dash
            // included, separates villages that share a short ID.
            hits = VillageManagerRegistry.get(src.getServer()).all().stream()
                    .filter(v -> v.getVillageId().toString().startsWith(id)).toList();
        } catch (RuntimeException | LinkageError e) {
            src.sendFailure(Component.literal("ZenteTra villages can't be read right now."));
            return 0;
        }
        if (hits.isEmpty()) {
            src.sendFailure(Component.literal("No village has the ID " + id
                    + ". Hover an item from that village to see its ID, or press Tab."));
            return 0;
        }
        if (hits.size() > 1) {
            src.sendFailure(Component.literal("More than one village starts with " + id
                    + ": type more of the ID."));
            return 0;
        }
        VillageManager village = hits.get(0);
        // One stack's worth to measure with: this is also the spawn loop's cap.
        ItemStack proto = input.createItemStack(1, false);
        int max = proto.getMaxStackSize();
        // The cap is a hundred stacks: 6400 for a 64-stack item, 100 for an item that stacks to 1.
        if (count > max * 100) {
            src.sendFailure(Component.literal("Can't give more than " + (max * 100) + " of that item at once."));
            return 0;
        }
        // Stamp the prototype once; every stack handed out is a copy of it.
        if (!VillageTokenBinding.bind(proto, village) && !VillageTokenBinding.isBound(proto)) {
            // Neither stamped now nor already: refuse to hand out an unstamped item.
            src.sendFailure(Component.literal("That item can't carry a village ID."));
            return 0;
        }

        // Each target gets count items split into stacks of at most max: count 100 with max 64
        // gives 64 then 36. Every stack is a fresh copy, so the prototype itself is never handed
        // out.
        for (ServerPlayer p : targets) {
            int left = count;
            while (left > 0) {
                int n = Math.min(left, max);
                DefenderTokens.giveOrDrop(p, proto.copyWithCount(n));
                left -= n;
            }
        }

        // The short ID, in the form the village argument accepts.
        String vid = shortId(village);
        // Read from the stamped prototype, so the message names the item as given.
        Component name = proto.getHoverName();
        if (targets.size() == 1) {
            ServerPlayer p = targets.iterator().next();
            src.sendSuccess(() -> Component.literal("Gave " + count + " ").append(name)
                    .append(" to " + p.getGameProfile().getName() + ", linked to village " + vid + "."), true);
            // The stamp comes off a survival player's items outside the village,
            // silently. Say so now when the player isn't standing in it.
            if (!p.isCreative() && Config.STAMPS_STRIP.get()) {
                VillageManager here = null;
                try {
                    here = VillageManagerRegistry.get(src.getServer()).findVillageAt(p.serverLevel(), p.blockPosition());
                } catch (RuntimeException ignored) { /* position unknown just means we always note it */ }
                // Only the command source sees this note. It is sent when the player stands in no
                // village or in a different one.
                if (here == null || !here.getVillageId().equals(village.getVillageId())) {
                    src.sendSystemMessage(Component.literal("Note: outside village " + vid
                            + " the link comes off survival players' items within a second. "
                            + "Put them in the village's chests from inside the village."));
                }
            }
        } else {
            src.sendSuccess(() -> Component.literal("Gave " + count + " ").append(name)
                    .append(" to " + targets.size() + " players, linked to village " + vid + "."), true);
        }
        // The result is the number of players served, whatever the count.
        return targets.size();
    }
}
