/*
 * Registers an operator-only command (permission level 2) that finds a villager by name and puts a
 * chosen item into its inventory. The command tree has three executable branches, and all of them
 * call run: a missing count becomes 1 and a missing village becomes null. run decides which
 * villages to search, takes the first living villager with that name, and tags the item as owned
 * by the village. It then adds the item in stack-sized pieces until the count is met or the
 * inventory refuses more. NAMES supplies tab completion for the name argument from the same
 * village lookup.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** {@code /villager giveitem <name> <item> [count] [village]}: puts items into a named villager's inventory. */
final class VillagerGiveItem {

    private VillagerGiveItem() {}

    /**
     * The count accepts 1 to 6400 (100 stacks of 64). The village argument is a greedy string, so
     * it must come last and takes the rest of the line, spaces included.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext) {
        dispatcher.register(Commands.literal("villager")
                .then(Commands.literal("giveitem").requires(src -> src.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                                .then(Commands.argument("item", ItemArgument.item(buildContext))
                                        .executes(ctx -> run(ctx, 1, null))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64 * 100))
                                                .executes(ctx -> run(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "count"), null))
                                                .then(Commands.argument("village", StringArgumentType.greedyString())
                                                        .executes(ctx -> run(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                StringArgumentType.getString(ctx, "village")))))))));
    }

    /** Villager names: those of the asker's own village if they stand in one, otherwise of every village.
     *  Quoted when they have a space. */
    private static final SuggestionProvider<CommandSourceStack> NAMES = (ctx, b) -> {
        List<String> names = new ArrayList<>();
        // Any runtime or linkage failure while reading villages is swallowed. The suggestions then
        // hold whatever names were collected before the failure, so completion never breaks the
        // command line.
        try {
            ServerPlayer p = ctx.getSource().getPlayer();
            VillageManager local = p == null ? null : VillageCommands.village(p);
            Collection<VillageManager> all = local != null ? List.of(local)
                    : VillageManagerRegistry.get(ctx.getSource().getServer()).all();
            for (VillageManager m : all) {
                for (String n : m.knownNames().values()) {
                    // StringArgumentType.string() reads an unquoted word only up to a space. A
                    // two-word name must therefore be offered in quotes to parse back as one
                    // argument.
                    names.add(n.contains(" ") ? "\"" + n + "\"" : n);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return SharedSuggestionProvider.suggest(names, b);
    };

    /** A named villager and the village they belong to. */
    private record Found(VillageManager village, VillagerModel model, NpcEntity npc) {}

    private static int run(CommandContext<CommandSourceStack> ctx, int count, String village)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Surrounding spaces are trimmed here, and the match below ignores case, so a typed name
        // like " ann " still finds Ann.
        String name = StringArgumentType.getString(ctx, "name").trim();
        ItemInput item = ItemArgument.getItem(ctx, "item");

        // The villages to look in. Without one named, the asker's own village first, then all the others.
        List<VillageManager> searched;
        try {
            Collection<VillageManager> all = VillageManagerRegistry.get(src.getServer()).all();
            if (village == null || village.isBlank()) {
                ServerPlayer p = src.getPlayer();
                VillageManager local = p == null ? null : VillageCommands.village(p);
                searched = new ArrayList<>();
                if (local != null) searched.add(local);
                // The reference check keeps the asker's village from appearing twice. Order
                // matters because the first matching villager wins, so a namesake at home beats
                // one elsewhere.
                for (VillageManager m : all) if (m != local) searched.add(m);
            } else {
                // One village, named by the start of its id, optionally prefixed with "ID:".
                String id = village.trim();
                // The prefix check ignores case, so "ID: 3fa2" and "id:3fa2" both reduce to
                // "3fa2".
                if (id.regionMatches(true, 0, "ID:", 0, 3)) id = id.substring(3).trim();
                // Lowercasing matches the lowercase hex that UUID.toString produces. A bare "ID:"
                // leaves an empty prefix, which matches every village: that succeeds with one
                // village and fails as ambiguous with two or more.
                String prefix = id.toLowerCase(Locale.ROOT);
                searched = all.stream().filter(m -> m.getVillageId().toString().startsWith(prefix)).toList();
                if (searched.isEmpty()) {
                    src.sendFailure(Component.literal("No village has the ID " + prefix + "."));
                    return 0;
                }
                if (searched.size() > 1) {
                    src.sendFailure(Component.literal("More than one village starts with " + prefix
                            + ": type more of the ID."));
                    return 0;
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Any failure while reading the registry or the asker's village ends the command with
            // result 0 before the search starts.
            src.sendFailure(Component.literal("ZenteTra villages can't be read right now."));
            return 0;
        }

        // The first living villager with that name, in search order.
        Found found = null;
        boolean loadedAway = false; // a right name whose body is unloaded: say so, not "no such villager"
        for (VillageManager m : searched) {
            for (VillagerModel v : m.getVillagers()) {
                // Villagers with no name are skipped.
                if (v.name() == null || !v.name().equalsIgnoreCase(name)) continue;
                NpcEntity npc = v.puppet();
                // Only a loaded, living body can take items. A matching name without one sets
                // loadedAway but keeps the scan going, so a later namesake who is loaded still
                // wins.
                if (npc != null && npc.isAlive()) { found = new Found(m, v, npc); break; }
                loadedAway = true;
            }
            // Leaves the outer village loop as well, since the inner break only ends the villager
            // loop.
            if (found != null) break;
        }
        if (found == null) {
            src.sendFailure(Component.literal(loadedAway
                    ? name + " isn't loaded. Go near them and try again."
                    : "No villager called " + name + (village == null ? "" : " in that village")
                        + ". Names with a space go in quotes."));
            return 0;
        }

        // Mark the item as owned by the villager's village; if that fails the plain item is given.
        ItemStack base = item.createItemStack(1, false);
        // If tagging throws, base keeps the plain stack created above.
        try { base = VillageItemOwnership.produce(base, found.village()); }
        catch (RuntimeException | LinkageError ignored) {}

        // Add in stacks until the count is reached or the inventory is full.
        InventoryManager pack = found.npc().getInventory();
        int room = base.getMaxStackSize();
        int given = 0;
        while (given < count) {
            // Each pass takes the smallest of three amounts: what is still owed, one full stack,
            // and what capacityFor reports. For example, 150 of a 64-stack item with ample room
            // goes in as 64, 64, then 22.
            int n = Math.min(Math.min(count - given, room), pack.capacityFor(base));
            // Stops when there is no room or addItem refuses, so given counts only what the
            // inventory accepted.
            if (n <= 0 || !pack.addItem(base.copyWithCount(n))) break;
            given += n;
        }
        if (given == 0) {
            src.sendFailure(Component.literal(found.model().name() + "'s inventory has no room for that."));
            return 0;
        }
        // Copied into final locals because the sendSuccess message lambda can capture only
        // effectively final values. The true flag also tells other operators.
        final int delivered = given;
        final Found recipient = found;
        Component itemName = base.getHoverName();
        src.sendSuccess(() -> Component.literal("Gave " + delivered + " ").append(itemName)
                .append(" to " + recipient.model().name() + " (" + VillageAudience.name(recipient.village())
                        + (delivered < count ? "; only " + delivered + " fit" : "") + ")."), true);
        Log.info(src.getTextName() + " gave " + delivered + " " + itemName.getString()
                + " to villager " + found.model().name());
        // The command result is the number of items delivered; every failure path above returns 0.
        return delivered;
    }
}
