/*
 * Builds the /village and /villager Brigadier trees, which let players locate villagers, buildings
 * and free beds, read village reports and pick notification modes, and let operators manage mines.
 * Almost every handler first resolves the nearest village within 256 blocks of the player through
 * village(), and stops with a red message when there is none. Find handlers then sort matches by
 * squared distance, print up to five with a distance and compass bearing from where(), pass every
 * match to Tracker for highlighting and end with the clickable stopHint(). The suggestion
 * providers also call village(), so tab completion reflects the village the player is standing
 * near at that moment.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The /village and /villager command trees. /village mine needs permission level 2.
 */
final class VillageCommands {

    /**
     * Must run before any of these commands can be used, since the dispatcher builds each tree
     * from its builder at the moment d.register is called. The shared stop builder is attached
     * under both find literals, and each then() call builds its own node from it.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // clears the current highlight and trail; used under both find trees
        var stop = Commands.literal("stop").executes(c -> {
            // getPlayerOrException throws a command syntax error for non-player sources such as
            // the console, so Tracker is only ever reached with a real player.
            Tracker.stop(c.getSource().getPlayerOrException());
            return 1;
        });

        // /village find ...
        var find = Commands.literal("find")
            .requires(s -> Config.on(Config.FIND_ON))
            .then(Commands.literal("building")
                .then(Commands.argument("type", StringArgumentType.word())
                    .suggests(TYPES)
                    .executes(c -> findBuilding(c.getSource().getPlayerOrException(),
                        StringArgumentType.getString(c, "type")))))
            .then(Commands.literal("bed").executes(c ->
                findBeds(c.getSource().getPlayerOrException())))
            .then(stop);

        // /village
        d.register(Commands.literal("village")
            .executes(c -> { VillageMenu.open(c.getSource().getPlayerOrException()); return 1; })
            .then(Commands.literal("guide")
                .requires(s -> Config.on(Config.GUIDE_ON))
                .executes(c -> guide(c.getSource().getPlayerOrException())))
            .then(mineCommand())
            .then(Commands.literal("squads")
                .requires(s -> Config.on(Config.SQUADS_ON))
                .executes(c -> squads(c.getSource().getPlayerOrException())))
            // singular alias
            .then(Commands.literal("squad")
                .requires(s -> Config.on(Config.SQUADS_ON))
                .executes(c -> squads(c.getSource().getPlayerOrException())))
            .then(Commands.literal("census")
                .requires(s -> Config.on(Config.CENSUS_ON))
                .executes(c -> census(c.getSource().getPlayerOrException())))
            .then(Commands.literal("food")
                .requires(s -> Config.on(Config.FOOD_REPORT_ON))
                .executes(c -> FoodReport.show(c.getSource().getPlayerOrException(), false))
                .then(Commands.literal("all")
                    .executes(c -> FoodReport.show(c.getSource().getPlayerOrException(), true))))
            .then(Commands.literal("notify")
                .executes(c -> VillageAudience.showNotify(c.getSource().getPlayerOrException()))
                .then(Commands.literal("all")
                    .executes(c -> VillageAudience.notify(c.getSource().getPlayerOrException(), "all")))
                .then(Commands.literal("urgent")
                    .executes(c -> VillageAudience.notify(c.getSource().getPlayerOrException(), "urgent")))
                .then(Commands.literal("home")
                    .executes(c -> VillageAudience.notify(c.getSource().getPlayerOrException(), "home")))
                .then(Commands.literal("off")
                    .executes(c -> VillageAudience.notify(c.getSource().getPlayerOrException(), "off"))))
            .then(Commands.literal("dashboard")
                .requires(s -> Config.on(Config.DASHBOARD_ON))
                .executes(c -> Dashboard.show(c.getSource().getPlayerOrException())))
            .then(find));

        // /villager
        LiteralArgumentBuilder<CommandSourceStack> villager = Commands.literal("villager")
            .executes(c -> { VillageMenu.open(c.getSource().getPlayerOrException()); return 1; })
            .then(Commands.literal("find")
                .requires(s -> Config.on(Config.FIND_ON))
                .then(Commands.literal("homeless")
                    .executes(c -> Homeless.find(c.getSource().getPlayerOrException())))
                .then(Commands.literal("hungry")
                    .executes(c -> HungerFinder.find(c.getSource().getPlayerOrException(), false)))
                .then(Commands.literal("starving")
                    .executes(c -> HungerFinder.find(c.getSource().getPlayerOrException(), true)))
                .then(Commands.literal("aussies")
                    .executes(c -> Aussies.list(c.getSource().getPlayerOrException())))
                .then(Commands.literal("trait")
                    .then(Commands.argument("trait", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TraitFinder.names(), b))
                        .executes(c -> TraitFinder.find(c.getSource().getPlayerOrException(),
                            StringArgumentType.getString(c, "trait")))))
                .then(stop)
                // /villager find <job or name>, the form the menus, the dashboard and the old
                // /village find commands run
                .then(Commands.argument("who", StringArgumentType.greedyString())
                    .suggests(WHO)
                    .executes(c -> findWho(c.getSource().getPlayerOrException(),
                        StringArgumentType.getString(c, "who")))))
            // /villager <job or name>: find villagers by job, or one villager by name
            .then(Commands.argument("who", StringArgumentType.greedyString())
                .suggests(WHO)
                .executes(c -> findWho(c.getSource().getPlayerOrException(),
                    StringArgumentType.getString(c, "who"))));

        // These helpers add their subcommands to the builder and must run before d.register,
        // because later changes to the builder would not reach the registered node. Brigadier
        // prefers a literal child whose word matches the input, so any input starting with one of
        // these subcommand words goes to that subcommand rather than to the greedy who argument.
        VillagerAdmin.addTo(villager);
        VillagerPanels.addTo(villager);
        Resurrect.addTo(villager);
        d.register(villager);
    }

    /**
     * Offers every profession except NONE in lower case, plus "jobless", plus the known names of
     * the nearby village. For a non-player source getPlayer gives null, so only the job words are
     * suggested.
     */
    private static final SuggestionProvider<CommandSourceStack> WHO = (c, b) -> {
        var todo = new ArrayList<String>();
        for (Profession p : Profession.values())
            if (p != Profession.NONE) todo.add(p.name().toLowerCase(Locale.ROOT));
        todo.add("jobless");
        ServerPlayer pl = c.getSource().getPlayer();
        VillageManager mgr = pl == null ? null : village(pl);
        if (mgr != null)
            todo.addAll(mgr.knownNames().values());
        return SharedSuggestionProvider.suggest(todo, b);
    };

    /**
     * A job (by its name or its shown name) looks for the whole village;
     * anything else looks for a villager by that name.
     */
    private static int findWho(ServerPlayer p, String who) {
        // Checks run in a fixed order: "jobless" first, then the enum constant name, then the
        // shown name, and only then a villager name. A villager who shares a job's name can
        // therefore only be reached through the job search.
        String w = who.trim();
        if (w.equalsIgnoreCase("jobless"))
            return findJob(p, "jobless");
        // Spaces become underscores before the lookup, so typing "a b" looks up the constant
        // "A_B".
        Profession job = Profession.byName(w.toUpperCase(Locale.ROOT).replace(' ', '_'));
        // The constant is accepted only if its own name equals the input with spaces turned into
        // underscores, ignoring case. Whatever byName returns for a looser match is not treated as
        // a job.
        if (job != null && job != Profession.NONE
                && job.name().equalsIgnoreCase(w.replace(' ', '_')))
            return findJob(p, w.toLowerCase(Locale.ROOT));   // a real job name: find them all
        // Compares the whole trimmed input with each shown name. It passes the constant's name,
        // not the shown name, so that findJob's byName lookup resolves it.
        for (Profession pr : Profession.values())
            if (pr != Profession.NONE && pr.shownName().equalsIgnoreCase(w))
                return findJob(p, pr.name().toLowerCase(Locale.ROOT));   // by shown name
        // Anything that matched no job is treated as a villager name.
        return findNamed(p, w);
    }

    /**
     * Suggests the nearby village's known villager names. It returns an empty future when the
     * source is not a player or no village is near.
     */
    private static final SuggestionProvider<CommandSourceStack> NAMES = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        VillageManager mgr = p == null ? null : village(p);
        if (mgr == null) return b.buildFuture();
        return SharedSuggestionProvider.suggest(mgr.knownNames().values(), b);
    };

    // ---- /village squads: the village's defender squads ---------------------

    private static int squads(ServerPlayer p) {
        // The nearby village wins. The player's home village is used only when nothing is within
        // range.
        VillageManager mgr = village(p);
        if (mgr == null)
            mgr = VillageAudience.homeOf(p);   // away from home? show your own
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        var lines = DefenderSquads.describe(mgr);
        // Lines starting with "#" are treated as squad headers. When every line is a header, or
        // the list is empty (allMatch is true on an empty stream), the "none yet" text is shown.
        boolean none = lines.stream().allMatch(l -> l.startsWith("#"));
        // The figure counts the lines that are neither "#" headers nor start with "Not in a
        // squad". For example, ["#A", "x", "y", "Not in a squad: z"] shows 2.
        p.sendSystemMessage(Component.literal("Defender squads in " + VillageAudience.inName(mgr) + ": "
            + (none ? "none yet (they form every 30 seconds, from 3 defenders)"
                    : lines.stream().filter(l -> !l.startsWith("Not in a squad") && !l.startsWith("#")).count()))
            .withStyle(ChatFormatting.GOLD));
        if (!none) for (String l : lines) {
            // Headers lose their leading "#" and get one space of indent in yellow. All other
            // lines get two spaces in gray, so they read as nested under the header above them.
            if (l.startsWith("#"))
                p.sendSystemMessage(Component.literal(" " + l.substring("#".length()))
                    .withStyle(ChatFormatting.YELLOW));
            else
                p.sendSystemMessage(Component.literal("  " + l).withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    private static int census(ServerPlayer p) {
        VillageManager mgr = village(p);
        // apart from operators, only members of the nearby village get its census
        if (mgr != null && !p.hasPermissions(2) && !member(mgr, p))
            mgr = null;
        // A non-member standing near someone else's village reaches this fallback and gets their
        // own home village's census instead.
        if (mgr == null)
            mgr = VillageAudience.homeOf(p);   // away from home? your own census
        if (mgr == null) {
            p.sendSystemMessage(Component.literal(
                    "The census is only for your own village, and you don't belong to one yet.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The book is built for the chosen village and handed over before the confirmation is
        // sent.
        Census.give(p, Census.book(p.server, mgr));
        p.sendSystemMessage(Component.literal("The town clerk hands you this week's census for "
            + VillageAudience.inName(mgr) + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Without a claim, or with an unowned claim, nobody counts as a member. Any rank other than
     * OWNER, OFFICER or FRIEND, including a null rank, also gives false.
     */
    static boolean member(VillageManager mgr, ServerPlayer p) {
        VillageClaim claim = mgr.claim();
        if (claim == null || !claim.hasOwner()) return false;
        ClaimRank r = claim.rankOf(p.getUUID());
        return r == ClaimRank.OWNER || r == ClaimRank.OFFICER || r == ClaimRank.FRIEND;
    }

    // ---- /village find bed: free beds in the village's houses ---------------

    private static int findBeds(ServerPlayer p) {
        VillageManager mgr = village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The list is sorted in place further down, so freeBeds must return a mutable list.
        List<BlockPos> beds = Census.freeBeds(mgr);
        int homeless = Census.homeless(mgr);
        // Example: homeless 1 gives "1 villager has no bed yet." and homeless 3 gives "3 villagers
        // have no bed yet."
        String waiting = homeless == 0 ? "Nobody is waiting for a bed."
            : homeless + " villager" + (homeless == 1 ? " has" : "s have") + " no bed yet.";
        // With no free beds the command returns 0 even though a message is shown. "Build another
        // house." is added only when someone is actually waiting.
        if (beds.isEmpty()) {
            p.sendSystemMessage(Component.literal("No free beds in this village's houses. " + waiting
                    + (homeless > 0 ? " Build another house." : ""))
                .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // Squared distance to each block's centre gives the same order as true distance without
        // taking square roots.
        beds.sort(Comparator.comparingDouble(b -> p.distanceToSqr(Vec3.atCenterOf(b))));
        p.sendSystemMessage(Component.literal(beds.size() + " free bed" + (beds.size() == 1 ? "" : "s")
            + ", outlined for " + Tracker.secondsLeft() + " seconds. ").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(waiting).withStyle(ChatFormatting.GRAY)));
        p.sendSystemMessage(Component.literal("  Nearest: ").withStyle(ChatFormatting.WHITE)
            .append(where(p, Vec3.atCenterOf(beds.get(0)))));
        p.sendSystemMessage(stopHint());
        // Each outline is the bed's one-block cell shrunk by 0.05 on every side.
        Tracker.trackBoxes(p, beds.stream().map(b -> new AABB(b).deflate(0.05)).toList());
        // The number of free beds is returned as the command result.
        return beds.size();
    }

    // ---- /villager <name>: one villager by name (or last-known spot) --------

    private static int findNamed(ServerPlayer p, String name) {
        VillageManager mgr = village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The first model whose name matches, ignoring case, decides the outcome, because every
        // branch below returns. Later villagers with the same name are never checked.
        for (VillagerModel model : mgr.getVillagers()) {
            if (model.name() == null || !model.name().equalsIgnoreCase(name.trim())) continue;
            NpcEntity npc = model.puppet();
            // A puppet that is dead, or loaded in a different level from the player, falls through
            // to the last-seen spot instead of glowing.
            if (npc != null && npc.isAlive() && npc.level() == p.level()) {
                p.sendSystemMessage(Component.literal(model.name() + " is glowing for "
                    + Tracker.secondsLeft() + " seconds: ").withStyle(ChatFormatting.GOLD)
                    .append(where(p, npc.position())));
                p.sendSystemMessage(stopHint());
                Tracker.trackEntities(p, List.of(npc));
                return 1;
            }
            BlockPos spot = model.lastSeenSpot();
            if (spot == null) {
                p.sendSystemMessage(Component.literal(model.name() + " isn't loaded and hasn't been seen yet.")
                    .withStyle(ChatFormatting.GRAY));
                return 0;
            }
            // A missing last-seen dimension is treated as the player's own, so the spot is still
            // outlined and given a bearing.
            boolean here = model.lastSeenDimension() == null || model.lastSeenDimension().equals(p.level().dimension());
            p.sendSystemMessage(Component.literal(model.name() + " is in an unloaded area. "
                    + "Last seen at " + spot.getX() + " " + spot.getY() + " " + spot.getZ() + " ")
                .withStyle(ChatFormatting.GOLD)
                .append(here ? where(p, Vec3.atCenterOf(spot))
                             : Component.literal("(another dimension)").withStyle(ChatFormatting.GRAY)));
            if (here) {
                p.sendSystemMessage(stopHint());
                // The outline covers the last-seen block stretched one block upward, a 1×1×2
                // column.
                Tracker.trackBoxes(p, List.of(new AABB(spot).expandTowards(0.0, 1.0, 0.0)));
            }
            // Returns 1 even when the villager was last seen in another dimension, where only the
            // coordinates are shown and nothing is outlined.
            return 1;
        }
        p.sendSystemMessage(Component.literal("No villager called " + name + " in this village.")
            .withStyle(ChatFormatting.RED));
        return 0;
    }

    // ---- /village guide: a fresh copy of the guide book --------------------

    private static int guide(ServerPlayer p) {
        // The item registry returns air for an unknown id, which is how a missing guide item is
        // detected.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse("zentetra:guide_book"));
        if (item == Items.AIR) {
            p.sendSystemMessage(Component.literal("The ZenteTra Guide isn't available.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        ItemStack book = new ItemStack(item);
        // The book is dropped at the player when add reports failure, or when anything is left in
        // the stack after a partial insert. This makes sure it is never silently lost.
        if (!p.getInventory().add(book) || !book.isEmpty())
            p.drop(book, false);
        p.sendSystemMessage(Component.literal("Here's a fresh copy of the ZenteTra Guide.")
            .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    // ---- /village mine (OP): define, regenerate, fill and refill mines ------

    private static LiteralArgumentBuilder<CommandSourceStack> mineCommand() {
        // The requirement is checked both for suggestions and for execution, so players below
        // permission level 2 never see the mine subtree. With MINES_ON off it is hidden from
        // operators too.
        return Commands.literal("mine")
            .requires(s -> s.hasPermission(2) && Config.on(Config.MINES_ON))
            .executes(c -> {
                // With no subcommand, the command prints only this usage line.
                c.getSource().sendSuccess(() -> Component.literal(
                    "/village mine status | regen <name> | fill <name> | refill"
                    + " | ores | define <name> <from> <to> <back> | remove <name>"), false);
                return 1;
            })
            .then(Commands.literal("define")
                .then(Commands.argument("name", StringArgumentType.word())
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                .then(Commands.argument("to", BlockPosArgument.blockPos())
                .then(Commands.argument("back", BlockPosArgument.blockPos())
                    .executes(c -> {
                        try {
                            // define may throw IOException when saving. Its returned text is
                            // echoed with logging on, so other operators see it too.
                            String r = MineRegen.define(c.getSource().getServer(), c.getSource().getLevel(),
                                StringArgumentType.getString(c, "name"),
                                BlockPosArgument.getBlockPos(c, "from"),
                                BlockPosArgument.getBlockPos(c, "to"),
                                BlockPosArgument.getBlockPos(c, "back"));
                            c.getSource().sendSuccess(() -> Component.literal(r), true);
                            return 1;
                        } catch (IOException ex) {
                            c.getSource().sendFailure(Component.literal("Couldn't save the mine: " + ex.getMessage()));
                            return 0;
                        }
                    }))))))
            .then(Commands.literal("status").executes(c -> {
                // AutoMines lines come first. The MineRegen list is fetched twice: once to print
                // the empty hint, and once to loop over it.
                MinecraftServer server = c.getSource().getServer();
                // the AutoMines status first, then the regenerating mines below
                for (Component line : AutoMines.status(server))
                    c.getSource().sendSuccess(() -> line, false);
                if (MineRegen.all(server).isEmpty())
                    c.getSource().sendSuccess(() -> Component.literal(
                        "No regenerating mines defined. Use /village mine define <name> <from> <to> <back>."), false);
                for (MineRegen.Mine m : MineRegen.all(server)) {
                    int left = MineRegen.left(server, m);
                    // Example: total 200 and 50 left give round(100 × 150 / 200) = 75%. A negative
                    // left is clamped only for the percentage, and the message still prints the
                    // raw value. A total of 0 shows 0% instead of dividing by zero.
                    int pct = m.total == 0 ? 0 : (int) Math.round(100.0 * (m.total - Math.max(0, left)) / m.total);
                    c.getSource().sendSuccess(() -> Component.literal(m.name + ": " + pct + "% mined ("
                        + left + " of " + m.total + " blocks left). Regenerates at "
                        + Math.round(MineRegen.minedOut() * 100.0) + "%."), false);
                }
                return 1;
            }))
            .then(Commands.literal("regen")
                .then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
                    // The lookup is by the exact name argument. A null result means no mine with
                    // that name exists.
                    MineRegen.Mine m = MineRegen.byName(c.getSource().getServer(),
                        StringArgumentType.getString(c, "name"));
                    if (m == null) {
                        c.getSource().sendFailure(Component.literal("No mine with that name."));
                        return 0;
                    }
                    // The confirmation is sent as soon as regenerate returns, whatever the call
                    // did.
                    MineRegen.regenerate(c.getSource().getServer(), m);
                    c.getSource().sendSuccess(() -> Component.literal("Regenerating " + m.name + "..."), true);
                    return 1;
                })))
            .then(Commands.literal("fill")
                .then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
                    MineRegen.Mine m = MineRegen.byName(c.getSource().getServer(),
                        StringArgumentType.getString(c, "name"));
                    if (m == null) {
                        c.getSource().sendFailure(Component.literal("No mine with that name."));
                        return 0;
                    }
                    try {
                        // An IOException here comes after the blocks were placed, which is why the
                        // failure text says the mine was filled but the snapshot not saved.
                        String r = MineRegen.fill(c.getSource().getServer(), m);
                        c.getSource().sendSuccess(() -> Component.literal(r), true);
                        return 1;
                    } catch (IOException ex) {
                        c.getSource().sendFailure(Component.literal(
                            "Filled, but couldn't save the snapshot: " + ex.getMessage()));
                        return 0;
                    }
                })))
            .then(Commands.literal("ores")
                .executes(c -> {
                    // Reports the current in-memory AutoMines setting, which setOres keeps in step
                    // with the saved data.
                    c.getSource().sendSuccess(() -> Component.literal("Mine refills use "
                        + (AutoMines.oresEverywhere
                            ? "every ore at any height (diamond, gold, redstone and lapis stay rare)."
                            : "ores by height, like vanilla (diamonds only deep down).")
                        + " Change with /village mine ores by_height | everywhere."), false);
                    return 1;
                })
                .then(Commands.literal("by_height").executes(c -> setOres(c.getSource(), false)))
                .then(Commands.literal("everywhere").executes(c -> setOres(c.getSource(), true))))
            .then(Commands.literal("refill")
                .executes(c -> {
                    // refills the nearby village's mines now
                    ServerPlayer pp = c.getSource().getPlayerOrException();
                    // Unlike the status and define handlers, refill needs a player source, because
                    // the target village is the one near that player.
                    VillageManager mgr = village(pp);
                    if (mgr == null) {
                        c.getSource().sendFailure(Component.literal("You're not near a ZenteTra village."));
                        return 0;
                    }
                    // refillNow returns how many mines it refilled. Zero is reported as a failure
                    // and the command result is 0.
                    int n = AutoMines.refillNow(mgr);
                    if (n == 0) {
                        c.getSource().sendFailure(Component.literal(
                            "This village has no Mine building with loaded tunnels."));
                        return 0;
                    }
                    c.getSource().sendSuccess(() -> Component.literal("Refilled " + n + " mine"
                        + (n == 1 ? "" : "s") + " in " + VillageAudience.inName(mgr) + "."), true);
                    // The refill count becomes the command result.
                    return n;
                }))
            .then(Commands.literal("remove")
                .then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
                    // Removes the map entry matching the typed name exactly. The data is marked
                    // dirty whether or not an entry existed, and blocks in the world are left
                    // untouched.
                    MineRegen.Data data = MineRegen.Data.get(c.getSource().getServer());
                    boolean had = data.mines.remove(StringArgumentType.getString(c, "name")) != null;
                    data.setDirty();
                    c.getSource().sendSuccess(() -> Component.literal(had ? "Mine removed (the blocks stay as they are)."
                        : "No mine with that name."), true);
                    return had ? 1 : 0;
                })));
    }

    /** Naive plural of a job name for messages (child -> children). */
    static String plural(String job) {
        // Keeps the first letter's case, so "Child" gives "Children".
        if (job.equalsIgnoreCase("child")) return job.charAt(0) + "hildren";
        // The suffix checks are case-sensitive: "watchman" gives "watchmen", but "WATCHMAN" falls
        // through and gets "s".
        if (job.endsWith("man")) return job.substring(0, job.length() - 3) + "men";
        // Examples: "coach" gives "coaches", "bus" gives "buses", and any other ending just gets
        // "s".
        return job.endsWith("s") || job.endsWith("sh") || job.endsWith("ch") ? job + "es" : job + "s";
    }

    private static int setOres(CommandSourceStack src, boolean everywhere) {
        // The flag is written to the saved data so it survives restarts.
        MineRegen.Data data = MineRegen.Data.get(src.getServer());
        data.oresEverywhere = everywhere;
        data.setDirty();
        // Refills read the static copy, which is why it is set here alongside the saved value.
        AutoMines.oresEverywhere = everywhere;   // takes effect at once
        src.sendSuccess(() -> Component.literal(everywhere
            ? "Mine refills now use every ore at any height: coal, copper and iron often; redstone, lapis, gold and diamond rarely."
            : "Mine refills now use ores by height, like vanilla."), true);
        return 1;
    }

    // ---- shared helpers -----------------------------------------------------

    static VillageManager village(ServerPlayer p) {
        // The search covers the player's own level, within 256 blocks of their block position. A
        // null result means no village, and every caller checks for it.
        return VillageManagerRegistry.get(p.server)
            .findNearestVillage(p.serverLevel(), p.blockPosition(), 256);
    }

    static String type(Building b) {
        // Lower case with underscores makes a single token that StringArgumentType.word() accepts.
        // A display name "Big House" becomes "big_house".
        return b.getDisplayName().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** 8-point compass bearing from one position to another, as seen by the player. */
    static String direction(ServerPlayer p, Vec3 to) {
        // The bearing uses world axes, where +z is south and -x is west. It does not depend on
        // which way the player is facing.
        double dx = to.x - p.getX(), dz = to.z - p.getZ();
        String[] compass = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // atan2(-dx, dz) gives 0° for due south and grows through west. Each 45° step is one
        // compass point. For example, dx = -10 and dz = 10 give 45°, so i = 1, which is "SW". Due
        // east gives -90°, so i = -2.
        int i = (int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45.0);
        // The double modulo maps negative indexes into 0 to 7. For example, -2 becomes 6, which is
        // "E". Due north gives ±4, which both become "N".
        return compass[((i % 8) + 8) % 8];
    }

    /** "42 blocks N" — where a thing is, relative to the player. */
    static Component where(ServerPlayer p, Vec3 to) {
        // The distance is rounded to whole blocks: 41.6 shows "42 blocks", and only exactly 1
        // reads "1 block".
        int dist = (int) Math.round(Math.sqrt(p.distanceToSqr(to)));
        return Component.literal(dist + (dist == 1 ? " block " : " blocks ") + direction(p, to))
            .withStyle(ChatFormatting.YELLOW);
    }

    /**
     * The same job words as WHO, but without any villager names, so it does not depend on the
     * player's position.
     */
    private static final SuggestionProvider<CommandSourceStack> JOBS = (c, b) -> {
        var todo = new ArrayList<String>();
        for (Profession p : Profession.values())
            if (p != Profession.NONE) todo.add(p.name().toLowerCase(Locale.ROOT));
        todo.add("jobless");
        return SharedSuggestionProvider.suggest(todo, b);
    };

    /**
     * distinct() removes repeats when several buildings share a type. Only types present in the
     * nearby village are offered.
     */
    private static final SuggestionProvider<CommandSourceStack> TYPES = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        VillageManager mgr = p == null ? null : village(p);
        if (mgr == null) return b.buildFuture();
        return SharedSuggestionProvider.suggest(
            mgr.getBuildings().stream().map(VillageCommands::type).distinct().toList(), b);
    };

    /** The villagers in this village wearing the given profession. */
    private static int findJob(ServerPlayer p, String job) {
        // Takes job as a lower-case constant name or "jobless". Both callers in findWho pass it in
        // that form.
        VillageManager mgr = village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        boolean jobless = job.equals("jobless");
        // "jobless" maps to NONE. Anything else goes through byName after being upper-cased.
        Profession want = jobless ? Profession.NONE : Profession.byName(job.toUpperCase(Locale.ROOT));
        // Rejects an unknown job. It also rejects reaching NONE through its own name rather than
        // through "jobless".
        if (want == null || (want == Profession.NONE && !jobless)) {
            p.sendSystemMessage(Component.literal("Unknown job: " + job).withStyle(ChatFormatting.RED));
            return 0;
        }
        var found = new ArrayList<Entity>();
        int away = 0;
        for (VillagerModel model : mgr.getVillagers()) {
            NpcEntity npc = model.puppet();
            // A missing puppet counts as away, because its job can't be read. Puppets that are
            // dead or in another level are skipped without being counted.
            if (npc == null) { away++; continue; }
            if (!npc.isAlive() || npc.level() != p.level()) continue;
            if (npc.getProfession() == want) found.add(npc);
        }
        // Uses the plural label for the summary. The single-villager case below switches to the
        // singular shown name.
        String label = jobless ? "jobless villagers" : plural(want.shownName());
        if (away > 0)
            p.sendSystemMessage(Component.literal(away + " villager" + (away == 1 ? " is" : "s are")
                + " in unloaded areas, so their jobs aren't known. "
                + "/villager find <name> shows where they were last seen.")
                .withStyle(ChatFormatting.GRAY));
        if (found.isEmpty()) {
            p.sendSystemMessage(Component.literal("No " + label
                + " found in this village (villagers in unloaded areas can't be seen).")
                .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // Sorted by squared distance, so the five entries listed are the nearest. All matches
        // still glow.
        found.sort(Comparator.comparingDouble(p::distanceToSqr));
        p.sendSystemMessage(Component.literal("Found " + found.size() + " "
            + (found.size() == 1 ? (jobless ? "jobless villager" : want.shownName()) : label)
            + ", glowing for " + Tracker.secondsLeft() + " seconds:").withStyle(ChatFormatting.GOLD));
        // At most five names are printed, however many were found.
        for (int i = 0; i < found.size() && i < 5; i++)
            p.sendSystemMessage(Component.literal("  " + found.get(i).getName().getString() + "  ")
                .withStyle(ChatFormatting.WHITE).append(where(p, found.get(i).position())));
        p.sendSystemMessage(stopHint());
        Tracker.trackEntities(p, found);
        // The number found becomes the command result.
        return found.size();
    }

    /** Every building of that type in the village, outlined. */
    private static int findBuilding(ServerPlayer p, String type) {
        // Uses the same nearest-village lookup as the TYPES suggestions, so the suggested types
        // belong to this village.
        VillageManager mgr = village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        List<Building> found = new ArrayList<>();
        for (Building b : mgr.getBuildings())
            if (type(b).equals(type) && b.isValid()) found.add(b);
        if (found.isEmpty()) {
            p.sendSystemMessage(Component.literal("This village has no " + type.replace('_', ' ') + ".")
                .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // The nearest building is ordered by the centre of its room box, which is also the box
        // that gets outlined below.
        found.sort(Comparator.comparingDouble(b -> p.distanceToSqr(b.roomBox().getCenter())));
        // The heading's name comes from the nearest building, and a plain "s" is added when more
        // than one was found.
        String name = found.get(0).getDisplayName();
        p.sendSystemMessage(Component.literal("Found " + found.size() + " " + name
            + (found.size() == 1 ? "" : "s") + ", outlined for "
            + Tracker.secondsLeft() + " seconds:").withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < found.size() && i < 5; i++)
            p.sendSystemMessage(Component.literal("  " + found.get(i).getDisplayName() + "  ")
                .withStyle(ChatFormatting.WHITE)
                .append(where(p, found.get(i).roomBox().getCenter())));
        p.sendSystemMessage(stopHint());
        // Every match is outlined, not just the five listed.
        Tracker.trackBoxes(p, found.stream().map(Building::roomBox).toList());
        return found.size();
    }

    /** A clickable [stop] that clears the current find's highlight and trail. */
    private static Component stopHint() {
        // Clicking runs /village find stop, the shared stop node, which clears whatever the last
        // find set up for this player.
        return Component.literal("  [stop]").withStyle(s -> s
            .withColor(ChatFormatting.AQUA).withUnderlined(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village find stop"))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.literal("Stop the highlight and trail"))));
    }

    /**
     * No instances are made. All members are static and are reached through register and the
     * package-level helpers.
     */
    private VillageCommands() {}
}
