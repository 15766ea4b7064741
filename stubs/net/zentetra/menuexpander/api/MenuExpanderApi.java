// Stand-in for Menu Expander API: MenuExpanderApi (keeps what other mods register, the village rules it holds and their values
// saved with the world, opened pages and repair marks; its Bounty Board block opens the board screen).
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
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.zentetra.menuexpander.ForAdditions;
import net.zentetra.menuexpander.Screens;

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
    /** Known village setting ids and their defaults (a switch is 0 or 1): the rules it holds for ZenteTra Additions. */
    private static final Map<String, Integer> VILLAGE_SETTINGS = new LinkedHashMap<>();
    private static final Map<ServerPlayer, Page> PAGES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Marks> MARKS = new WeakHashMap<>();

    /** Menu Expander's Bounty Board block (zentetra_menu_expander:bounty_board): faces a way and shows 0 to 7 notes; a
     *  right-click opens the board. */
    public static final Block BOUNTY_BOARD = new Block("zentetra_menu_expander:bounty_board", Block.Form.PARTIAL, false,
            SoundType.WOOD, HorizontalDirectionalBlock.FACING, Direction.NORTH, IntegerProperty.create("notes", 0, 7), 0) {
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (player instanceof ServerPlayer sp) Screens.board(sp, pos);
            return InteractionResult.SUCCESS;
        }
    };

    static {
        for (ForAdditions.Rule r : ForAdditions.VILLAGE_RULES) VILLAGE_SETTINGS.put(r.id(), r.defaultValue());
        ForAdditions.addRows();
    }

    private MenuExpanderApi() { }

    /* ---- registrations ---- */

    /** One source of a kind is kept per class: a mod that registers again (a later start in the same JVM) replaces its own. */
    public static synchronized void bountySource(BountySource source) { keep(BOUNTY_SOURCES, source); }
    public static synchronized void market(MarketSource source) { keep(MARKETS, source); }
    public static synchronized void nameStyles(NameStyleSource source) { keep(NAME_STYLES, source); }
    public static synchronized void skillTrees(SkillTreeSource source) { keep(SKILL_TREES, source); }
    public static synchronized void traderStock(TraderStock stock) { keep(TRADER_STOCKS, stock); }
    public static synchronized void shopHandler(String id, ShopHandler handler) { SHOP_HANDLERS.put(id, handler); }

    private static <T> void keep(List<T> sources, T source) {
        for (int i = 0; i < sources.size(); i++) if (sources.get(i).getClass() == source.getClass()) { sources.set(i, source); return; }
        sources.add(source);
    }

    /** What has been registered, in order, for the screens (the start and the tests) to ask. */
    public static synchronized List<BountySource> bountySources() { return List.copyOf(BOUNTY_SOURCES); }
    public static synchronized List<MarketSource> markets() { return List.copyOf(MARKETS); }
    public static synchronized List<NameStyleSource> nameStyleSources() { return List.copyOf(NAME_STYLES); }
    public static synchronized List<SkillTreeSource> skillTreeSources() { return List.copyOf(SKILL_TREES); }
    public static synchronized List<TraderStock> traderStocks() { return List.copyOf(TRADER_STOCKS); }
    public static synchronized Map<String, ShopHandler> shopHandlers() { return Map.copyOf(SHOP_HANDLERS); }

    /* ---- village settings ---- */

    /** The known village setting ids and their defaults. */
    public static synchronized Map<String, Integer> villageSettings() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(VILLAGE_SETTINGS));
    }

    public static synchronized int villageInt(MinecraftServer server, UUID village, String id) {
        Integer def = VILLAGE_SETTINGS.get(id);
        if (def == null) throw new IllegalArgumentException("Unknown village setting " + id);
        Map<String, Integer> values = server == null ? null : Values.of(server).byVillage.get(village);
        Integer v = values == null ? null : values.get(id);
        return v == null ? def : v;
    }

    public static boolean villageBool(MinecraftServer server, UUID village, String id) {
        return villageInt(server, village, id) != 0;
    }

    /** Stores a village's value; false when the setting is unknown. */
    public static synchronized boolean setVillage(MinecraftServer server, UUID village, String id, int value) {
        if (!VILLAGE_SETTINGS.containsKey(id) || village == null) return false;
        Values values = Values.of(server);
        values.byVillage.computeIfAbsent(village, v -> new HashMap<>()).put(id, value);
        values.setDirty();
        return true;
    }

    /** The villages' rule values, kept with the world (the overworld's saved data). */
    private static final class Values extends SavedData {
        final Map<UUID, Map<String, Integer>> byVillage = new HashMap<>();

        static Values of(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Values::new, Values::load, null),
                    "zentetra_menu_expander_village_rules");
        }

        static Values load(CompoundTag tag, HolderLookup.Provider registries) {
            Values v = new Values();
            for (String village : tag.getAllKeys()) {
                CompoundTag rules = tag.getCompound(village);
                Map<String, Integer> m = v.byVillage.computeIfAbsent(UUID.fromString(village), k -> new HashMap<>());
                for (String id : rules.getAllKeys()) m.put(id, rules.getInt(id));
            }
            return v;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            byVillage.forEach((village, rules) -> {
                CompoundTag t = new CompoundTag();
                rules.forEach(t::putInt);
                tag.put(village.toString(), t);
            });
            return tag;
        }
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

    /** Shows the player these repair marks, replacing earlier ones; all empty clears them. Printed as a page is, when they change. */
    public static synchronized void repairMarks(ServerPlayer player, List<BlockPos> beams, List<BlockPos> blocks,
                                                List<BlockState> states) {
        Marks marks = beams.isEmpty() && blocks.isEmpty() ? null : new Marks(List.copyOf(beams), List.copyOf(blocks), List.copyOf(states));
        if (java.util.Objects.equals(marks, MARKS.get(player))) return;
        if (marks == null) MARKS.remove(player); else MARKS.put(player, marks);
        StringBuilder out = new StringBuilder("[Menu Expander] repair marks for " + player.getGameProfile().getName()
                + (marks == null ? ": cleared" : ""));
        for (BlockPos b : beams) out.append("\n  beam at ").append(b.toShortString());
        for (int i = 0; i < blocks.size(); i++)
            out.append("\n  block at ").append(blocks.get(i).toShortString())
                    .append(i < states.size() ? ": " + states.get(i).getBlock().getIdString() : "");
        System.out.println(out);
    }
}
