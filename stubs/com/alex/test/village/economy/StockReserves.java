// Stand-in for the host villages mod: StockReserves, the village's stock list (the Storage room's Stock tab): rows
// asking a job to keep an item stocked (or make it once), and how much Storage may give away (plain: rows kept per
// server; counts read from the village's real Storage chests).
package com.alex.test.village.economy;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.villagers.core.Profession;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class StockReserves {
    /** Most rows one village may hold, and most of them that are one-off orders (inlined constants). */
    public static final int MAX_ROWS = 24;
    public static final int MAX_ONCE = 8;

    /** One row of the stock list. */
    public static final class Row {
        public final UUID id;
        public final Item item;
        public int count;
        private boolean once;
        public boolean forPlayer;
        public final UUID by;
        public final long created;
        public int made;
        public int delivered;

        Row(UUID id, Item item, int count, boolean once, boolean forPlayer, UUID by, long created) {
            this.id = id;
            this.item = item;
            this.count = count;
            this.once = once;
            this.forPlayer = forPlayer;
            this.by = by;
            this.created = created;
        }

        /** A one-off order, gone once delivered; otherwise a level to keep stocked. */
        public boolean once() { return once; }
    }

    /** What a row still asks of a maker. */
    public record Want(UUID row, Item item, int units) {}

    private static final Map<MinecraftServer, StockReserves> BY_SERVER = new WeakHashMap<>();
    private final Map<UUID, List<Row>> rows = new HashMap<>();

    public static StockReserves get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new StockReserves());
    }

    public List<Row> rows(UUID village) {
        return rows.computeIfAbsent(village, k -> new ArrayList<>());
    }

    /** Adds a row; refused when the list is full or holds too many one-off orders. */
    public boolean addRow(UUID village, Item item, boolean once, boolean forPlayer, int count,
                          ServerPlayer by, long now) {
        List<Row> list = rows(village);
        if (list.size() >= MAX_ROWS) return false;
        if (once && onceRows(list) >= MAX_ONCE) return false;
        list.add(new Row(UUID.randomUUID(), item, Math.max(1, count), once, forPlayer,
                by == null ? null : by.getUUID(), now));
        return true;
    }

    /** Changes a row; turning it into a one-off order is refused when too many exist. */
    public void editRow(UUID village, UUID rowId, int count, boolean once, boolean forPlayer) {
        List<Row> list = rows(village);
        for (Row r : list) {
            if (!r.id.equals(rowId)) continue;
            if (once && !r.once && onceRows(list) >= MAX_ONCE) return;
            r.count = Math.max(1, count);
            r.once = once;
            r.forPlayer = forPlayer;
            return;
        }
    }

    /** The Storage room's Stock tab, as a player (the village's owner or an officer) fills in a row: the item's row is
     *  changed when the list has one, else a row is added. Answers what the tab then says. */
    public static String stockTab(ServerPlayer player, VillageManager mgr, Item item, int count, boolean once) {
        ClaimRank rank = mgr.claim().rankOf(player.getUUID());
        if (rank != ClaimRank.OWNER && rank != ClaimRank.OFFICER) return "Only the village's owner or an officer can change its Stock tab.";
        StockReserves r = get(player.getServer());
        Row row = r.rows(mgr.getVillageId()).stream().filter(x -> x.item == item).findFirst().orElse(null);
        if (row != null) r.editRow(mgr.getVillageId(), row.id, count, once, false);
        else if (!r.addRow(mgr.getVillageId(), item, once, false, count, player, player.level().getGameTime()))
            return "Stock tab: no room for a row of " + new ItemStack(item).getHoverName().getString() + ".";
        StringBuilder b = new StringBuilder("Stock tab:");
        for (Row x : r.rows(mgr.getVillageId()))
            b.append(' ').append(x.once ? "make " : "keep ").append(x.count).append(' ').append(new ItemStack(x.item).getHoverName().getString()).append(';');
        return b.substring(0, b.length() - 1);
    }

    private static int onceRows(List<Row> list) {
        int n = 0;
        for (Row r : list) if (r.once) n++;
        return n;
    }

    /** Items of this kind in the village's Storage chests. */
    private static int stored(VillageManager mgr, ServerLevel level, Item item) {
        int n = 0;
        for (Building b : mgr.getBuildings()) {
            if (b instanceof StorageBuilding s && s.isValid()) n += s.countMatching(level, st -> st.is(item));
        }
        return n;
    }

    private int reserved(UUID village, Item item, boolean playerRowsOnly) {
        int n = 0;
        for (Row r : rows(village)) {
            if (r.item != item || (playerRowsOnly && !r.forPlayer)) continue;
            n += r.once ? Math.max(0, r.count - r.delivered) : r.count;
        }
        return n;
    }

    /** What Storage holds of the item beyond every row's reserve. */
    public int free(VillageManager mgr, ServerLevel level, Item item) {
        return Math.max(0, stored(mgr, level, item) - reserved(mgr.getVillageId(), item, false));
    }

    /**
     * What a villager of this job may take: rows kept for players are never free; the village's own
     * stock levels are held back only from the job that makes the item.
     */
    public int free(VillageManager mgr, ServerLevel level, Item item, Profession job) {
        boolean maker = job != null && job == producerOf(item);
        return Math.max(0, stored(mgr, level, item) - reserved(mgr.getVillageId(), item, !maker));
    }

    /** What the rows still ask of makers of this job. */
    public List<Want> wants(VillageManager mgr, ServerLevel level, Profession job, UUID maker) {
        List<Want> out = new ArrayList<>();
        for (Row r : rows(mgr.getVillageId())) {
            if (producerOf(r.item) != job) continue;
            int units = r.once ? r.count - r.made : r.count - stored(mgr, level, r.item);
            if (units > 0) out.add(new Want(r.id, r.item, units));
        }
        return out;
    }

    /** A maker made {@code n} items for a row. */
    public void onMade(UUID village, UUID row, UUID maker, Item item, int n) {
        for (Row r : rows(village)) if (r.id.equals(row) && r.item == item) r.made += n;
    }

    /** {@code n} items reached Storage: one-off orders fill up and are done when complete. */
    public void onDelivered(VillageManager mgr, ServerLevel level, Item item, int n) {
        List<Row> list = rows(mgr.getVillageId());
        for (Row r : list) {
            if (n <= 0) break;
            if (!r.once || r.item != item || r.delivered >= r.count) continue;
            int take = Math.min(n, r.count - r.delivered);
            r.delivered += take;
            n -= take;
        }
        list.removeIf(r -> r.once && r.delivered >= r.count);
    }

    /** The job that makes an item for the village, or null. */
    public static Profession producerOf(Item item) {
        if (isForgeItem(item)) return Profession.BLACKSMITH;
        if (item == Items.BREAD || item == Items.BAKED_POTATO) return Profession.COOK;
        if (item == Items.WHEAT) return Profession.FARMER;
        if (item == Items.COBBLESTONE || item == Items.COAL || item == Items.RAW_IRON) return Profession.MINER;
        if (item == Items.PORKCHOP || item == Items.LEATHER) return Profession.BUTCHER;
        if (item == Items.EGG || item == Items.FEATHER) return Profession.RANCHER;
        if (item == Items.CHARCOAL || item == Items.STICK) return Profession.LUMBERJACK;
        if (item == Items.ARROW) return Profession.ARCHER;
        return null;
    }

    /** Whether the forge makes this item. */
    public static boolean isForgeItem(Item item) {
        return forgeItems().contains(item);
    }

    /** What the forge makes. */
    public static List<Item> forgeItems() {
        return List.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_HOE, Items.IRON_SWORD);
    }
}
