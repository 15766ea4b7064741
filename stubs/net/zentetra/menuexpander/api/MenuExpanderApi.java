// Stand-in for Menu Expander API: MenuExpanderApi (keeps what other mods register, village settings, opened pages and repair marks;
// its Bounty Board block shows the registered bounty sources' board as a page).
package net.zentetra.menuexpander.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class MenuExpanderApi {
    /** One line of a text page, with its RGB colour. */
    public record PageLine(String text, int color) { }

    /** A text page as it was opened for a player. */
    public record Page(String title, List<PageLine> lines) { }

    /** The marks a player was last shown for repairs: beam positions, block positions and the blocks due there. */
    public record Marks(List<BlockPos> beams, List<BlockPos> blocks, List<BlockState> states) { }

    private static final List<BountySource> BOUNTY_SOURCES = new ArrayList<>();
    private static final List<MarketSource> MARKETS = new ArrayList<>();
    private static final List<NameStyleSource> NAME_STYLES = new ArrayList<>();
    private static final List<SkillTreeSource> SKILL_TREES = new ArrayList<>();
    private static final List<TraderStock> TRADER_STOCKS = new ArrayList<>();
    private static final Map<String, ShopHandler> SHOP_HANDLERS = new LinkedHashMap<>();
    /** Known village setting ids and their defaults (a switch is 0 or 1). */
    private static final Map<String, Integer> VILLAGE_SETTINGS = new LinkedHashMap<>();
    /** Values set per server, per village, per setting id. */
    private static final Map<MinecraftServer, Map<UUID, Map<String, Integer>>> VALUES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Page> PAGES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Marks> MARKS = new WeakHashMap<>();

    /** Menu Expander's Bounty Board block (zentetra_menu_expander:bounty_board): faces a way and shows 0 to 7 notes;
     *  right-clicked, it shows the board that the first bounty source with one gives for it, as a page. */
    public static final Block BOUNTY_BOARD = new Block("zentetra_menu_expander:bounty_board", Block.Form.PARTIAL, false,
            SoundType.WOOD, HorizontalDirectionalBlock.FACING, Direction.NORTH, IntegerProperty.create("notes", 0, 7), 0) {
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!(player instanceof ServerPlayer p)) return InteractionResult.PASS;
            for (BountySource source : bountySources()) {
                BountySource.View view = source.view(p, pos);
                if (view == null) continue;
                List<PageLine> lines = new ArrayList<>();
                for (String l : new String[] {view.standing(), view.note()}) if (!l.isBlank()) lines.add(new PageLine(l, 0xFFFFFF));
                for (BountySource.Note n : view.notes())
                    lines.add(new PageLine("#" + n.id() + " " + n.text() + " \u00b7 " + n.reward() + (n.progress().isBlank() ? "" : " (" + n.progress() + ")"), 0xFFFFFF));
                openPage(p, view.title(), lines);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
    };

    private MenuExpanderApi() { }

    /* ---- registrations ---- */

    public static synchronized void bountySource(BountySource source) { BOUNTY_SOURCES.add(source); }
    public static synchronized void market(MarketSource source) { MARKETS.add(source); }
    public static synchronized void nameStyles(NameStyleSource source) { NAME_STYLES.add(source); }
    public static synchronized void skillTrees(SkillTreeSource source) { SKILL_TREES.add(source); }
    public static synchronized void traderStock(TraderStock stock) { TRADER_STOCKS.add(stock); }
    public static synchronized void shopHandler(String id, ShopHandler handler) { SHOP_HANDLERS.put(id, handler); }

    /** What has been registered, in order, for the screens (the start and the tests) to ask. */
    public static synchronized List<BountySource> bountySources() { return List.copyOf(BOUNTY_SOURCES); }
    public static synchronized List<MarketSource> markets() { return List.copyOf(MARKETS); }
    public static synchronized List<NameStyleSource> nameStyleSources() { return List.copyOf(NAME_STYLES); }
    public static synchronized List<SkillTreeSource> skillTreeSources() { return List.copyOf(SKILL_TREES); }
    public static synchronized List<TraderStock> traderStocks() { return List.copyOf(TRADER_STOCKS); }
    public static synchronized Map<String, ShopHandler> shopHandlers() { return Map.copyOf(SHOP_HANDLERS); }

    /* ---- village settings ---- */

    /** Makes a village setting known, with the value a village has until one is set. */
    public static synchronized void defineVillageSetting(String id, int defaultValue) { VILLAGE_SETTINGS.put(id, defaultValue); }

    /** The known village setting ids and their defaults. */
    public static synchronized Map<String, Integer> villageSettings() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(VILLAGE_SETTINGS));
    }

    public static synchronized int villageInt(MinecraftServer server, UUID village, String id) {
        Integer def = VILLAGE_SETTINGS.get(id);
        if (def == null) throw new IllegalArgumentException("Unknown village setting " + id);
        Map<UUID, Map<String, Integer>> byVillage = VALUES.get(server);
        Map<String, Integer> values = byVillage == null ? null : byVillage.get(village);
        Integer v = values == null ? null : values.get(id);
        return v == null ? def : v;
    }

    public static boolean villageBool(MinecraftServer server, UUID village, String id) {
        return villageInt(server, village, id) != 0;
    }

    /** Stores a village's value; false when the setting is unknown. */
    public static synchronized boolean setVillage(MinecraftServer server, UUID village, String id, int value) {
        if (!VILLAGE_SETTINGS.containsKey(id) || village == null) return false;
        VALUES.computeIfAbsent(server, s -> new HashMap<>()).computeIfAbsent(village, v -> new HashMap<>()).put(id, value);
        return true;
    }

    /* ---- what a player is shown ---- */

    /** Opens a text page for the player: kept as the player's current page and printed. */
    public static void openPage(ServerPlayer player, String title, List<PageLine> lines) {
        Page page = new Page(title, List.copyOf(lines));
        synchronized (MenuExpanderApi.class) { PAGES.put(player, page); }
        StringBuilder out = new StringBuilder("[Menu Expander] page: " + title);
        for (PageLine line : page.lines()) out.append("\n  ").append(line.text());
        System.out.println(out);
    }

    /** Shows the player these repair marks, replacing earlier ones; all empty clears them. */
    public static synchronized void repairMarks(ServerPlayer player, List<BlockPos> beams, List<BlockPos> blocks,
                                                List<BlockState> states) {
        if (beams.isEmpty() && blocks.isEmpty()) MARKS.remove(player);
        else MARKS.put(player, new Marks(List.copyOf(beams), List.copyOf(blocks), List.copyOf(states)));
    }
}
