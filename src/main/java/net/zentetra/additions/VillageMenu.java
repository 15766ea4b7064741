/*
 * Builds a paged chest-screen menu from which a player runs or starts the mod's /village,
 * /villager and /xspawn commands. The static CATEGORIES table supplies the buttons, and available,
 * visible and others trim and extend it by asking the server's command tree what this player may
 * use. show opens a Menu for one Page. The Menu's draw fills the 54 slots and records a Runnable
 * for each clickable slot in actions, and clicked looks up and runs that Runnable. Most Runnables
 * either call press, which closes the menu and runs or suggests a command, or call show again for
 * another page; paging and clearing a filter redraw the same Menu in place. The villager list and
 * pick pages share their filter state through the Filters object from VillagerBrowser.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.PersonalityTraits;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The Village Menu: a chest screen with a button for each ZenteTra and
 * Additions command the player may use, sorted into categories.
 *
 * Each button either runs straight away (the ones which need no argument) or
 * puts the command in the chat box, ready to finish.
 */
final class VillageMenu
{
    /** A button: one command, or - "@jobs", "@buildings" or "@names" - a list to pick from. */
    record Button(Item icon, String label, String about, String command, boolean run) {}

    /**
     * Order matters: the home page places categories in this order, five at most per row, and
     * villagersCategory finds "Find villagers" here by name. A run flag of false always ends in
     * the chat-box suggestion; true runs the command only if runsAlone agrees. Commands ending in
     * a space are the ones meant to be finished in chat, and the space is trimmed before any tree
     * lookup. Both "ZenteTra Guide" buttons share a label, so visible keeps whichever of them the
     * player's command tree offers first.
     */
    static final List<Category> CATEGORIES = List.of(
        new Category(Items.COMPASS, "Find buildings", "Find buildings and free beds.", false, false, List.of(
            new Button(Items.OAK_DOOR, "Find a building", "Pick a building type: it's outlined.", "@buildings", true),
            new Button(Items.RED_BED, "Free beds", "Outlines free beds and counts homeless villagers.",
                "village find bed", true),
            new Button(Items.BARRIER, "Stop highlighting", "Turns the glow, outline and trail off.", "village find stop", true))),
        new Category(Items.WRITABLE_BOOK, "Village information", "Facts about your village.", false, false, List.of(
            new Button(Items.CLOCK, "Village dashboard", "People, jobs, empty workplaces, Storage stock, shortages and what to do.", "village dashboard", true),
            new Button(Items.WRITTEN_BOOK, "Village census", "A book: people by job, homes, births, deaths, made and used.", "village census", true),
            new Button(Items.BAKED_POTATO, "Village food",
                "Food in Storage and pockets, the fair share, whether the village is short, and who carries the most.",
                "village food", true),
            new Button(Items.IRON_ORE, "Ores at this height", "Which ores are found at your height (ZenteTra).",
                "villager oreheight", true))),
        new Category(Items.EMERALD, "Supplies", "Buy supplies from visiting traders with the village's emeralds.", false, false, List.of(
            new Button(Items.CHEST, "Supplies and traders",
                "How to buy, the village's emeralds in Storage, and what each trader in the village sells now.",
                "village supplies", true),
            new Button(Items.EMERALD, "Tradesman buys supplies",
                "Owner or officer: let the Tradesman buy from visiting traders with the village's emeralds (on/off).",
                "village supplies tradesman", true))),
        new Category(Items.KNOWLEDGE_BOOK, "Help", "Guides and how-tos.", false, false, List.of(
            new Button(Items.BOOK, "ZenteTra Guide", "A fresh copy of ZenteTra's guide book.", "villager guide", true),
            new Button(Items.BOOK, "ZenteTra Guide", "A fresh copy of ZenteTra's guide book.", "village guide", true))),
        new Category(Items.COMMAND_BLOCK, "Village admin", "Village server tools (admins only).", true, false, List.of(
            new Button(Items.IRON_PICKAXE, "Regenerating mines", "Shows each mine and how much is dug out.", "village mine status", true),
            new Button(Items.DIAMOND_PICKAXE, "Define a mine", "/village mine define <name> <from> <to> <back>", "village mine define ", false),
            new Button(Items.STONE, "Refill a mine now", "/village mine fill <name>: fills it completely with fresh rock and saves it again.", "village mine fill ", false),
            new Button(Items.DEEPSLATE_IRON_ORE, "Refill the village mine", "Fills your village miner's tunnels back in now.", "village mine refill", true),
            new Button(Items.WHITE_BANNER, "Village claims", "ZenteTra's claims list.", "villager claim list", true),
            new Button(Items.SHIELD, "Recover ownership", "ZenteTra: recover a village's ownership.", "villager ownership recover ", false),
            new Button(Items.ENDER_EYE, "Far-away villages awake", "ZenteTra: keep far villages working (on/off).", "villager farawake ", false))),
        new Category(Items.SPYGLASS, "Find villagers", "Find villagers by job, name, trait or need.", false, true, List.of(
            new Button(Items.PLAYER_HEAD, "Find by job", "Pick a job: those villagers glow for you.", "@jobs", true),
            new Button(Items.NAME_TAG, "Find a villager", "Every villager: hover for where they are, what they're doing, jobs, skills, favourite job, intelligence and traits. Filter and sort to pick the best for a job.", "@names", true),
            new Button(Items.WHITE_BED, "Homeless villagers",
                "They glow, with the reason each has no bed and a fix to try.", "villager find homeless", true),
            new Button(Items.BREAD, "Hungry villagers",
                "Hungry villagers glow, with their hunger, the food they carry and why they aren't eating.",
                "villager find hungry", true),
            new Button(Items.ROTTEN_FLESH, "Starving villagers",
                "Starving villagers glow, with their hunger, the food they carry and why they aren't eating.",
                "villager find starving", true),
            new Button(Items.FEATHER, "Find by trait",
                "/villager find trait <trait>: Chatty, Hard worker and the rest glow for you.", "villager find trait ",
                false),
            new Button(Items.EMERALD, "Aussies", "The village's Aussies, with their job, skill and intelligence.", "villager find aussies", true),
            new Button(Items.BARRIER, "Stop highlighting", "Turns the glow, outline and trail off.", "villager find stop", true))),
        new Category(Items.NAME_TAG, "Villager admin", "Change a villager (admins only).", true, true, List.of(
            new Button(Items.BOOK, "Villager info", "/villager info <name>: job, intelligence, favourite job and skill levels.", "villager info ", false),
            new Button(Items.EXPERIENCE_BOTTLE, "Set a skill level", "/villager level <job> <1-100> <name>", "villager level ", false),
            new Button(Items.ENCHANTED_BOOK, "Set intelligence", "/villager intelligence <0-100> <name>", "villager intelligence ", false),
            new Button(Items.GOLDEN_APPLE, "Set favourite job", "/villager favourite <job> <name>", "villager favourite ", false))),
        new Category(Items.REPEATING_COMMAND_BLOCK, "Debug commands", "ZenteTra's debugging tools (admins only).", true, true, List.of(
            new Button(Items.SPYGLASS, "Stuck-villager report", "ZenteTra: villagers that got stuck.", "villager catch report", true),
            new Button(Items.OAK_SAPLING, "Tree check", "ZenteTra: checks a tree for lumberjacks.", "villager treecheck", true),
            new Button(Items.CRAFTING_TABLE, "Craft check",
                "/villager craftcheck <item> [count]: can the village craft it?", "villager craftcheck ", false),
            new Button(Items.STRUCTURE_BLOCK, "Copy check", "ZenteTra: checks a builder's copy.", "villager copycheck", true),
            new Button(Items.LEATHER_BOOTS, "Walk feel", "ZenteTra: walking feel tuning.", "villager walkfeel ", false),
            new Button(Items.COMMAND_BLOCK_MINECART, "Test kit", "ZenteTra's /vtest tools.", "vtest ", false))));

    /** Commands (command and sub-command) left out of the Other commands page
     *  although no button carries them. */
    static final Set<String> UNLISTED = Set.of("village sieges", "village chaosraids", "villager job", "villager find");

    /** One category.  The villager flag puts it on the /villager row of the
     *  main page instead of the /village row. */
    record Category(Item icon, String name, String about, boolean admin,
                    boolean villager, List<Button> buttons) {}

    /** Open the menu. */
    static void open(ServerPlayer p)
    {
        // Every visit starts on the home page at offset 0, and HOME does not use index.
        show(p, Page.HOME, 0, 0);
    }

    /** The menu's pages. */
    enum Page { HOME, CATEGORY, JOBS, BUILDINGS, NAMES, PICK, OTHER }

    /** Open one page of the menu. */
    static void show(ServerPlayer p, Page page, int index, int offset)
    {
        // A fresh Menu is built for each page, and its constructor draws the slots, so the items
        // exist before the screen is sent. The Menu is bound to p, not to the player the factory
        // receives.
        p.openMenu(new SimpleMenuProvider(
            (id, inv, other) -> new Menu(id, inv, p, page, index, offset),
            Component.literal("Village Menu")));
    }

    /* ===== What may be shown ============================================= */

    /** Is this command yours to use?  Asked of the server's command tree with the
     *  player's permissions.  The walk stops at the first empty word or
     *  <argument>, so a command waiting for arguments is shown when its first
     *  parts exist. */
    static boolean available(ServerPlayer p, String command)
    {
        // The pick lists are not commands, so whether they show follows Config.on(Config.FIND_ON)
        // and not the command tree.
        if (command.startsWith("@")) return Config.on(Config.FIND_ON);
        CommandSourceStack src = p.createCommandSourceStack();
        CommandNode<CommandSourceStack> at = p.server.getCommands().getDispatcher().getRoot();
        // Worked example: "village mine define " trims to three words, and the walk goes root,
        // village, mine, define. It answers true only if each node exists and canUse passes for
        // this player's source.
        for (String word : command.trim().split(" "))
        {
            // Stopping here means a placeholder such as "<name>" is never looked up as a literal
            // child, so only the words before it decide.
            if (word.isEmpty() || word.startsWith("<")) break;
            at = at.getChild(word);
            if (at == null || !at.canUse(src)) return false;
        }
        // Reaching the end means every word up to the first placeholder was found and usable.
        return true;
    }

    /** Does pressing the button simply run the command?  Yes when the command's
     *  last node can run on its own, or when the tree does not know it. */
    static boolean runsAlone(ServerPlayer p, String command)
    {
        // Unlike available, this walk makes no permission check and does not stop at placeholders.
        // press calls it only for commands that do not start with "@".
        CommandNode<CommandSourceStack> at = p.server.getCommands().getDispatcher().getRoot();
        for (String word : command.trim().split(" "))
        {
            at = at.getChild(word);
            // An unknown word returns true, so such a button still runs its command directly
            // instead of becoming a suggestion.
            if (at == null) return true;
        }
        // A node with no executor needs more arguments. false here makes press fall back to the
        // chat-box suggestion, even for a button whose run flag is true.
        return at.getCommand() != null;
    }

    /** The buttons of a category which this player is allowed to press.
     *  Only the first usable "ZenteTra Guide" button is kept. */
    static List<Button> visible(ServerPlayer p, Category c)
    {
        List<Button> out = new ArrayList<>();
        // Set after the first usable guide button, so a second button with the same label is
        // skipped while every other button passes through unchanged.
        boolean guide = false;
        for (Button b : c.buttons())
        {
            // Permission filtering comes before the guide check, so an unusable first guide does
            // not block a usable second one.
            if (!available(p, b.command())) continue;
            if (b.label().equals("ZenteTra Guide"))
            {
                if (guide) continue;
                guide = true;
            }
            out.add(b);
        }
        return out;
    }

    /** Every other command under /village, /villager and /xspawn which was not
     *  put on a button of its own - asked of the command tree, so anything new
     *  (or behind a permission) shows up all by itself. */
    static List<Button> others(ServerPlayer p)
    {
        // These are two-word prefixes already covered by a button. A prefix covers every deeper
        // subcommand too, so "village mine status" hides all of /village mine from this page.
        // One-word commands such as "vtest " or "@jobs" add nothing.
        Set<String> onButton = new HashSet<>();
        for (Category c : CATEGORIES)
            for (Button b : c.buttons())
            {
                String[] parts = b.command().trim().split(" ");
                if (parts.length >= 2) onButton.add(parts[0] + " " + parts[1]);
            }
        // UNLISTED entries are hidden just as if a button carried them.
        onButton.addAll(UNLISTED);
        List<Button> out = new ArrayList<>();
        CommandSourceStack src = p.createCommandSourceStack();
        var root = p.server.getCommands().getDispatcher().getRoot();
        for (String r : new String[] { "village", "villager", "xspawn" })
        {
            CommandNode<CommandSourceStack> top = root.getChild(r);
            // A root that is missing, or not permitted for this player, contributes nothing.
            if (top == null || !top.canUse(src)) continue;
            // A bare /xspawn with no subcommands still gets one button, and that button only
            // suggests the command.
            if (top.getChildren().isEmpty() && r.equals("xspawn"))
                out.add(new Button(Items.SPAWNER, "/xspawn", "ZenteTra command.", "xspawn", false));
            for (CommandNode<CommandSourceStack> node : top.getChildren())
            {
                // Only literal subcommands become buttons; an argument node directly under a root
                // is skipped.
                if (!(node instanceof LiteralCommandNode<CommandSourceStack> lit)) continue;
                if (!node.canUse(src)) continue;
                // This prefix is compared against onButton. For example, "village sieges" is in
                // UNLISTED and so gets no button.
                String cmd = r + " " + lit.getLiteral();
                if (onButton.contains(cmd)) continue;
                // A node with an executor runs as typed. Otherwise the suggested text gets a
                // trailing space, so the cursor lands ready for the argument.
                boolean runs = node.getCommand() != null;
                out.add(new Button(Items.PAPER, "/" + cmd,
                    runs ? "Click to run." : "Click to put it in your chat box and finish it.",
                    runs ? cmd : cmd + " ", runs));
            }
        }
        return out;
    }

    /* ===== Pressing ====================================================== */

    /** Press a button.  The menu closes and the command is then run, or put in
     *  the chat box.  "@jobs", "@buildings" and "@names" are not commands at
     *  all but open a page to pick from. */
    static void press(ServerPlayer p, Button b)
    {
        // The three pick buttons open a page of their own in place of this menu and never reach
        // the command dispatcher.
        if (b.command().equals("@jobs")) { show(p, Page.JOBS, 0, 0); return; }
        if (b.command().equals("@buildings")) { show(p, Page.BUILDINGS, 0, 0); return; }
        if (b.command().equals("@names")) { show(p, Page.NAMES, 0, 0); return; }
        // The menu is closed before either outcome, so the result is seen with the chest screen
        // gone.
        p.closeContainer();
        // Runs only when the button asks for it and the tree also says the command can execute as
        // written; every other case gets the clickable suggestion line.
        if (b.run() && runsAlone(p, b.command()))
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), b.command());
        else
        {
            // A clickable line which puts the command in the chat box to finish.
            Component line = Component.literal("[/" + b.command().trim() + " ...]")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/" + b.command()))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click, then finish the command in the chat box"))))
                .append(Component.literal("  " + b.about()).withStyle(ChatFormatting.GRAY));
            // The suggestion keeps the button's trailing space, so the chat box opens where the
            // argument goes; the visible text trims it and adds " ...".
            p.sendSystemMessage(line);
        }
    }

    /**
     * Maps a job to the item shown for it on the job, favourite and sort pages and on the Job
     * filter button. NONE and any job not listed get a barrier.
     */
    static Item jobIcon(Profession j)
    {
        return switch (j)
        {
            case LUMBERJACK -> Items.IRON_AXE;
            case GUARD -> Items.IRON_SWORD;
            case FARMER -> Items.WHEAT;
            case RANCHER -> Items.LEAD;
            case COOK -> Items.BREAD;
            case BLACKSMITH -> Items.ANVIL;
            case BUTCHER -> Items.PORKCHOP;
            case MINER -> Items.IRON_PICKAXE;
            case BUILDER -> Items.BRICKS;
            case BARD -> Items.NOTE_BLOCK;
            case CLERIC -> Items.BREWING_STAND;
            case DRUID -> Items.OAK_SAPLING;
            case ENCHANTER -> Items.ENCHANTING_TABLE;
            case TEACHER -> Items.BOOK;
            case TRADESMAN -> Items.EMERALD;
            case ARCHER -> Items.BOW;
            case CHILD -> Items.EGG;
            case CAPTAIN -> Items.GOLDEN_HELMET;
            case MAGE -> Items.BLAZE_ROD;
            default -> Items.BARRIER;
        };
    }

    /* ===== The menu ====================================================== */

    /** Icon and text for one button. */
    static ItemStack icon(Item item, String label, ChatFormatting colour, List<String> about)
    {
        // Every menu item is built here. The name is bold and non-italic in the given colour, and
        // each about string becomes one gray lore line, so an empty list gives an item with no
        // lore.
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME,
            Component.literal(label).withStyle(t -> t.withColor(colour).withItalic(false).withBold(true)));
        List<Component> lore = new ArrayList<>();
        for (String line : about)
            lore.add(Component.literal(line).withStyle(t -> t.withColor(ChatFormatting.GRAY).withItalic(false)));
        s.set(DataComponents.LORE, new ItemLore(lore));
        // Hide the item's own extra tooltip lines.
        s.set(DataComponents.HIDE_ADDITIONAL_TOOLTIP, Unit.INSTANCE);
        return s;
    }

    /** One page of the menu: a six-row chest whose bottom row holds the back,
     *  page and close buttons. */
    static final class Menu extends ChestMenu
    {
        /**
         * The player the menu was opened for; actions use this player, not the one passed to
         * clicked.
         */
        private final ServerPlayer player;
        /**
         * The same 54-slot container handed to the superclass, read back so that draw can set
         * items in it.
         */
        private final SimpleContainer box;

        /**
         * Bottom-row slots: 45 is the row's left end and 53 its right end, while 48 and 50 flank
         * 49, where the home page puts Other commands.
         */
        private static final int BACK = 45, PREV = 48, NEXT = 50, CLOSE = 53;

        private final Page page;
        private final int index;
        /**
         * Index of the first entry on screen. It is not final because Previous, Next and the
         * filter actions change it and redraw without opening a new Menu.
         */
        private int offset;
        /** slot -> what clicking it does */
        private final Map<Integer, Runnable> actions = new LinkedHashMap<>();
        /**
         * Number of entries the page built before paging; it decides whether Next is shown.
         */
        private int total;

        Menu(int id, Inventory inv, ServerPlayer player, Page page, int index, int offset)
        {
            // A 9x6 chest with 6 rows: slots 0 to 53 are the menu, and the player's inventory
            // slots follow.
            super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6);
            this.player = player;
            this.box = (SimpleContainer) getContainer();
            this.page = page;
            this.index = index;
            this.offset = offset;
            // Drawing in the constructor fills the container before the screen is opened.
            draw();
        }

        /**
         * A null action leaves the slot inert; a non-null one replaces whatever action the slot
         * had.
         */
        private void put(int slot, ItemStack s, Runnable act)
        {
            box.setItem(slot, s);
            if (act != null) actions.put(slot, act);
        }

        /** Fill the chest for the current page, 36 entries per screen. */
        private void draw()
        {
            // Cleared first so that actions from this Menu's previous draw, such as another page's
            // entries, cannot fire.
            actions.clear();
            ItemStack gap = icon(Items.GRAY_STAINED_GLASS_PANE, " ", ChatFormatting.GRAY, List.of());
            // Every slot is reset to a gray pane, overwriting items left from an earlier draw.
            for (int s = 0; s < 54; s++) box.setItem(s, gap);

            // List pages add entries here instead of placing them, with each action at the same
            // index in acts. Paging below decides which 36 are placed.
            List<ItemStack> stack = new ArrayList<>();
            List<Runnable> acts = new ArrayList<>();

            switch (page)
            {
                case HOME ->
                {
                    put(10, icon(Items.BELL, "Village", ChatFormatting.AQUA,
                        List.of("Your village and its buildings.", "Commands: /village ...")), null);
                    put(28, icon(Items.EMERALD, "Villagers", ChatFormatting.GREEN,
                        List.of("The people of your village.", "Commands: /villager ...")), null);
                    // Slots for the /village row, to the right of the Village bell at 10, and for
                    // the /villager row, to the right of Villagers at 28. c counts how many slots
                    // of each row are used.
                    int[][] cols = { { 12, 13, 14, 15, 16 }, { 30, 31, 32, 33, 34 } };
                    int[] c = { 0, 0 };
                    for (int i = 0; i < CATEGORIES.size(); i++)
                    {
                        Category b = CATEGORIES.get(i);
                        // Admin categories need permission level 2 on top of the per-command
                        // checks.
                        if (b.admin() && !player.hasPermissions(2)) continue;
                        int left = visible(player, b).size();
                        if (left == 0) continue;  // a list which would come up empty
                        int k = b.villager() ? 1 : 0;
                        // A row takes at most five categories; any further category for that row
                        // is left off the home page.
                        if (c[k] >= cols[k].length) continue;
                        // Copied into an effectively final local for the lambda. It is the
                        // position in CATEGORIES, which the CATEGORY page reads back as index.
                        int idx = i;
                        put(cols[k][c[k]++],
                            icon(b.icon(), b.name(), b.admin() ? ChatFormatting.RED : ChatFormatting.GOLD,
                                List.of(b.about(), left + " button" + (left == 1 ? "" : "s"))),
                            () -> show(player, Page.CATEGORY, idx, 0));
                    }
                    // others is asked here only for its count; the OTHER page rebuilds the list
                    // when it is opened.
                    int other = others(player).size();
                    if (other > 0)
                        put(49, icon(Items.CHEST, "Other commands", ChatFormatting.YELLOW,
                            List.of("Every other ZenteTra command you can use.",
                                other + " command" + (other == 1 ? "" : "s"))),
                            () -> show(player, Page.OTHER, 0, 0));
                    put(4, icon(Items.BELL, "Village Menu", ChatFormatting.GOLD,
                        List.of("ZenteTra and ZenteTra Additions,", "all in one place: /village or /villager.",
                            "Pick a category.")), null);
                    put(CLOSE, icon(Items.BARRIER, "Close", ChatFormatting.RED, List.of()), player::closeContainer);
                    // HOME places its items directly and returns, so it gets no paging and no Back
                    // button, only Close.
                    return;
                }
                case CATEGORY ->
                {
                    // index must be a valid position in CATEGORIES; it comes from the home page or
                    // from villagersCategory.
                    Category b = CATEGORIES.get(index);
                    put(4, icon(b.icon(), b.name(), ChatFormatting.GOLD, List.of(b.about())), null);
                    // Uses the same visible filter as the home page count, so the number shown
                    // there matches this list.
                    for (Button btn : visible(player, b))
                    {
                        stack.add(icon(btn.icon(), btn.label(), ChatFormatting.YELLOW, lore(btn)));
                        acts.add(() -> press(player, btn));
                    }
                }
                case JOBS ->
                {
                    put(4, icon(Items.PLAYER_HEAD, "Find by job", ChatFormatting.GOLD, List.of("Pick a job.")), null);
                    for (Profession j : Profession.values())
                    {
                        // NONE is searched as "jobless" and any other job as its lower-case enum
                        // name; LUMBERJACK, for example, gives "villager find lumberjack".
                        String word = j == Profession.NONE ? "jobless" : j.name().toLowerCase(Locale.ROOT);
                        stack.add(icon(jobIcon(j), j == Profession.NONE ? "Jobless" : j.shownName(),
                            ChatFormatting.YELLOW, List.of("Click to find them.")));
                        // A throwaway button with run set, so press runs the search at once when
                        // the tree says it can.
                        acts.add(() -> press(player, new Button(Items.AIR, "",
                            "", "villager find " + word, true)));
                    }
                }
                case BUILDINGS ->
                {
                    put(4, icon(Items.OAK_DOOR, "Find a building", ChatFormatting.GOLD,
                        List.of("Building types in this village.")), null);
                    // With no village for this player, nothing is added and the page shows Nothing
                    // here.
                    VillageManager villageNow = VillageCommands.village(player);
                    if (villageNow != null)
                    {
                        // Keyed by type, so entries come out in alphabetical type order and each
                        // type appears once. putIfAbsent keeps the display name of the first valid
                        // building met, so two farms give one entry.
                        TreeMap<String, String> have = new TreeMap<>();
                        for (Building bld : villageNow.getBuildings())
                            if (bld.isValid()) have.putIfAbsent(VillageCommands.type(bld), bld.getDisplayName());
                        have.forEach((type, name) -> {
                            stack.add(icon(Items.OAK_DOOR, name, ChatFormatting.YELLOW, List.of("Click to outline it.")));
                            acts.add(() -> press(player, new Button(Items.AIR, "",
                                "", "village find building " + type, true)));
                        });
                    }
                }
                case NAMES ->
                {
                    VillageManager villageNow = VillageCommands.village(player);
                    // The filter buttons and the PICK page change this Filters object, and this
                    // page reads it on every draw.
                    VillagerBrowser.Filters f = VillagerBrowser.filters(player);
                    List<VillagerBrowser.Card> all = villageNow == null ? List.of()
                        : VillagerBrowser.cards(player, villageNow);
                    // all holds every villager and shown only those that pass the filters. The
                    // title reports both counts, for example "3 of 12 villagers shown.".
                    List<VillagerBrowser.Card> shown = VillagerBrowser.apply(all, f);
                    put(4, icon(Items.NAME_TAG, "Find a villager", ChatFormatting.GOLD,
                        List.of(shown.size() + " of " + all.size() + " villagers shown.",
                            "Hover one for the details, click to find it.")), null);
                    filterButtons(f);
                    for (VillagerBrowser.Card v : shown)
                    {
                        // Clicking searches by the villager's name through /villager find.
                        String who = v.name();
                        stack.add(VillagerBrowser.icon(v, f));
                        acts.add(() -> press(player, new Button(Items.AIR, "",
                            "", "villager find " + who, true)));
                    }
                }
                case PICK ->
                {
                    VillageManager villageNow = VillageCommands.village(player);
                    VillagerBrowser.Filters f = VillagerBrowser.filters(player);
                    List<VillagerBrowser.Card> all = villageNow == null ? List.of()
                        : VillagerBrowser.cards(player, villageNow);
                    // Villager counts for the choice being picked, keyed by Profession for indexes
                    // 0 and 1 and by trait for 2. Choices with none are drawn dark gray but stay
                    // clickable.
                    Map<Object, Integer> counts = VillagerBrowser.counts(all, index);
                    // index selects which filter is being picked: 0 job, 1 favourite, 2 trait, 3
                    // sort, 4 show. This matches the kind numbers in set and filterButtons.
                    String[] heads = { "Filter by job", "Filter by favourite job", "Filter by trait",
                        "Sort by", "Show" };
                    put(4, icon(Items.HOPPER, heads[index], ChatFormatting.GOLD, List.of("Pick one.")), null);
                    // Every choice saves into f and then returns to the villager list at its first
                    // page.
                    Runnable done = () -> show(player, Page.NAMES, 0, 0);
                    // Only the three filters get an Any entry; sort and show are reset by
                    // right-clicking their button instead.
                    if (index <= 2)
                    {
                        stack.add(icon(Items.STRUCTURE_VOID, "Any", ChatFormatting.YELLOW, List.of("No filter.")));
                        acts.add(() -> { set(f, index, null); done.run(); });
                    }
                    switch (index)
                    {
                        case 0, 1 ->
                        {
                            for (Profession j : Profession.values())
                            {
                                // Jobless and Child are not offered as favourites, while the job
                                // filter lists every Profession.
                                if (index == 1 && (j == Profession.NONE || j == Profession.CHILD)) continue;
                                int n = counts.getOrDefault(j, 0);
                                stack.add(icon(jobIcon(j), j == Profession.NONE ? "Jobless" : j.shownName(),
                                    n > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                                    // A favourite is only known once the villager has been
                                    // loaded: say so.
                                    index == 1 ? List.of(n + " villager" + (n == 1 ? "" : "s"),
                                        "(a favourite is known once that villager has been loaded)")
                                       : List.of(n + " villager" + (n == 1 ? "" : "s"))));
                                acts.add(() -> { set(f, index, j); done.run(); });
                            }
                        }
                        case 2 ->
                        {
                            for (PersonalityTraits.Trait t : PersonalityTraits.Trait.values())
                            {
                                int n = counts.getOrDefault(t, 0);
                                stack.add(icon(Items.FEATHER, t.title,
                                    n > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                                    List.of(t.line1 + " " + t.line2, n + " villager" + (n == 1 ? "" : "s"))));
                                // A trait is stored directly because set takes only a Profession.
                                acts.add(() -> { f.trait = t; done.run(); });
                            }
                        }
                        case 3 ->
                        {
                            stack.add(icon(Items.NAME_TAG, "Name", ChatFormatting.YELLOW, List.of("A to Z.")));
                            // Sorting by name is stored as null and sorting by intelligence as
                            // Profession.NONE; any other job means "best at that job".
                            acts.add(() -> { f.sort = null; done.run(); });
                            stack.add(icon(Items.ENCHANTED_BOOK, "Intelligence", ChatFormatting.YELLOW,
                                List.of("Cleverest first.")));
                            acts.add(() -> { f.sort = Profession.NONE; done.run(); });
                            for (Profession j : Profession.values())
                            {
                                if (j == Profession.NONE || j == Profession.CHILD) continue;
                                // Only jobs in SKILLED have a level to rank by, which is why the
                                // two descriptions differ.
                                boolean skilled = VillagerBrowser.SKILLED.contains(j);
                                stack.add(icon(jobIcon(j), "Best " + j.shownName(), ChatFormatting.YELLOW,
                                    // Jobs without a skill level are ranked by favourite
                                    // job and work pace instead.
                                    skilled
                                        ? List.of("Highest " + j.shownName() + " level first,",
                                            "then favourite job, work pace, intelligence.")
                                        : List.of("ZenteTra keeps no " + j.shownName()
                                            + " level: favourite job first,",
                                            "then work pace (Quick hands, Hard worker), intelligence.")));
                                acts.add(() -> { f.sort = j; done.run(); });
                            }
                        }
                        default ->
                        {
                            // Index 4, or any higher value, lands here and lists every Who choice.
                            for (VillagerBrowser.Who w : VillagerBrowser.Who.values())
                            {
                                stack.add(icon(Items.PLAYER_HEAD, w.title, ChatFormatting.YELLOW, List.of()));
                                acts.add(() -> { f.who = w; done.run(); });
                            }
                        }
                    }
                }
                case OTHER ->
                {
                    put(4, icon(Items.CHEST, "Other commands", ChatFormatting.GOLD,
                        List.of("ZenteTra commands without a button of their own.")), null);
                    for (Button btn : others(player))
                    {
                        stack.add(icon(btn.icon(), btn.label(), ChatFormatting.YELLOW, lore(btn)));
                        acts.add(() -> press(player, btn));
                    }
                }
            }

            // Pages that placed their items directly leave stack empty. HOME has already returned,
            // so an empty count here means a list page has nothing to show.
            total = stack.size();
            if (total == 0)
                put(22, icon(Items.STRUCTURE_VOID, "Nothing here", ChatFormatting.GRAY,
                    List.of(page == Page.BUILDINGS || page == Page.NAMES ? "Stand in or near a village." : "")), null);
            // Entries offset to offset+35 go into slots 9 to 44, the four middle rows. Worked
            // example: with 80 entries, offset 0 shows 0 to 35 with Next, offset 36 shows 36 to 71
            // with both arrows, and offset 72 shows 72 to 79 with Previous only.
            for (int i = 0; i < 36 && offset + i < total; i++)
                put(9 + i, stack.get(offset + i), acts.get(offset + i));

            // Math.max keeps the offset from going below zero. Both arrows redraw this Menu
            // instead of opening a new one.
            if (offset > 0)
                put(PREV, icon(Items.ARROW, "Previous page", ChatFormatting.YELLOW, List.of()),
                    () -> { offset = Math.max(0, offset - 36); draw(); });
            if (offset + 36 < total)
                put(NEXT, icon(Items.ARROW, "Next page", ChatFormatting.YELLOW, List.of()),
                    () -> { offset += 36; draw(); });
            // Back goes one level up: PICK returns to the villager list, the three pick pages
            // return to a category page, and CATEGORY and OTHER return to HOME.
            Page up = page == Page.PICK ? Page.NAMES
                : page == Page.JOBS || page == Page.BUILDINGS || page == Page.NAMES ? Page.CATEGORY : Page.HOME;
            // JOBS and NAMES return to Find villagers. BUILDINGS uses index 0, which is Find
            // buildings only while that category stays first in CATEGORIES.
            int upIdx = page == Page.JOBS || page == Page.NAMES ? villagersCategory() : 0;
            put(BACK, icon(Items.OAK_DOOR, "Back", ChatFormatting.YELLOW, List.of()),
                () -> show(player, up, upIdx, 0));
            put(CLOSE, icon(Items.BARRIER, "Close", ChatFormatting.RED, List.of()), player::closeContainer);
        }

        /** The row of filter buttons above the villagers. */
        private void filterButtons(VillagerBrowser.Filters f)
        {
            // Slots 1 to 3 and 5 to 7 of the top row surround the page title at 4, and each filter
            // button passes its kind number to pickOrClear.
            put(1, icon(f.job == null ? Items.PLAYER_HEAD : jobIcon(f.job),
                "Job: " + (f.job == null ? "Any" : f.job == Profession.NONE ? "Jobless" : f.job.shownName()),
                ChatFormatting.AQUA, List.of("Their current job.", "Click to pick, right-click to clear.")),
                () -> pickOrClear(0));
            put(2, icon(Items.GOLDEN_APPLE, "Favourite: " + (f.favourite == null ? "Any" : f.favourite.shownName()),
                ChatFormatting.AQUA, List.of("Their favourite job.", "Click to pick, right-click to clear.")),
                () -> pickOrClear(1));
            put(3, icon(Items.FEATHER, "Trait: " + (f.trait == null ? "Any" : f.trait.title),
                ChatFormatting.AQUA, List.of("A personality trait.", "Click to pick, right-click to clear.")),
                () -> pickOrClear(2));
            put(5, icon(Items.HOPPER, "Sort: " + VillagerBrowser.sortTitle(f.sort), ChatFormatting.AQUA,
                List.of("Pick \"Best <job>\" to find who'd do a job best.", "Click to pick, right-click to clear.")),
                () -> pickOrClear(3));
            put(6, icon(Items.SPYGLASS, "Show: " + f.who.title, ChatFormatting.AQUA,
                List.of("Everyone, adults, jobless, Aussies,", "no bed, hungry or not loaded.",
                    "Click to pick, right-click to clear.")),
                () -> pickOrClear(4));
            // Shown only when f.any() reports some filter set. Clearing goes back to the first
            // page and redraws in place.
            if (f.any())
                put(7, icon(Items.MILK_BUCKET, "Clear filters", ChatFormatting.RED, List.of("Everyone, by name.")),
                    () -> { VillagerBrowser.clear(player); offset = 0; draw(); });
        }

        /** Left clicking picks, right clicking clears. */
        private void pickOrClear(int kind)
        {
            // button holds the mouse button of the click being handled, which clicked sets before
            // the action runs; 1 is the right button for a normal chest click.
            if (button == 1)
            {
                VillagerBrowser.Filters f = VillagerBrowser.filters(player);
                set(f, kind, null);
                // A right-click clears just that filter and restarts from the first page, staying
                // on the list.
                offset = 0; draw();
            }
            else show(player, Page.PICK, kind, 0);
        }

        /**
         * kind follows the PICK page's numbering. For 2 the given j is ignored and the trait is
         * cleared; for 4 and above the Show filter returns to EVERYONE. For 3, null means sort by
         * name.
         */
        private static void set(VillagerBrowser.Filters f, int kind, Profession j)
        {
            switch (kind)
            {
                case 0 -> f.job = j;
                case 1 -> f.favourite = j;
                case 2 -> f.trait = null;  // only ever asked to clear the trait
                case 3 -> f.sort = j;
                default -> f.who = VillagerBrowser.Who.EVERYONE;
            }
        }

        /** The hover for an ordinary button. */
        private static List<String> lore(Button btn)
        {
            // The second line says whether a click runs the command or puts it in the chat box,
            // based on the run flag alone; press can still turn a run button into a suggestion.
            return List.of(btn.about(), btn.run() ? "Click to use." : "Click: the command goes in your chat box to finish.");
        }

        /**
         * Read by pickOrClear, which has no click arguments of its own.
         */
        private int button;  // which mouse button the last click was pressed with

        @Override
        public void clicked(int slot, int button, ClickType type, Player player)
        {
            // super.clicked is never called, so no click moves items between the chest and the
            // inventory; only slots with an action respond.
            Runnable act = actions.get(slot);
            // Stored before the action runs so that pickOrClear sees this click's button.
            this.button = button;
            if (act != null && type != ClickType.PICKUP_ALL && type != ClickType.QUICK_CRAFT
                && type != ClickType.THROW && type != ClickType.CLONE) act.run();
            // Still open: send the redrawn page to the client.
            if (this.player.containerMenu == this) { broadcastChanges(); sendAllDataToRemote(); }
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot)
        {
            return ItemStack.EMPTY;  // nothing to move
        }

        @Override
        public boolean stillValid(Player player)
        {
            // The menu belongs to no block, so there is no distance or block check to fail, and it
            // stays open until closed.
            return true;
        }
    }

    /** The "Find villagers" category, which Back returns to from the job and name pages. */
    static int villagersCategory()
    {
        // Looked up by name so that Back still finds the category if CATEGORIES is reordered. 0 is
        // the fallback when the name is absent; with the current list the search returns 5.
        for (int i = 0; i < CATEGORIES.size(); i++)
            if (CATEGORIES.get(i).name().equals("Find villagers")) return i;
        return 0;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private VillageMenu() {}
}
