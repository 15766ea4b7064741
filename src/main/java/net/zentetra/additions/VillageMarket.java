/*
 * Runs a village-to-village market: one saved Data record in the overworld's data storage holds
 * every shop, every order in transit, the Wanted orders with their set-aside emeralds, the
 * per-village ledgers, mail for offline players and the remembered stall positions. Commands from
 * register find the village the player stands in through here and say, then call sell, buy,
 * postWant, fill and the other actions. These check rank, stall and shop state, move goods and
 * village-bound emeralds between inventories, Storage, escrow and barrels, and write ledger lines
 * and notices. tick runs every 100 server ticks to sync Tradesman switches, wind down Wanted
 * orders and deliver due orders by caravan or crates, or to settle everything while the market is
 * off. Every change to Data is followed by setDirty so it gets saved.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MerchantStallBuilding;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.alex.test.village.tokens.VillageTokenItem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

/** Player-run village shops. Leaders list lots of the village's own
 goods from Storage at a price inside a band around their emerald value;
 buyers order at the seller's Merchant Stall and pay in village emeralds.
 Goods arrive at the buyer village's stall some days later, by caravan or
 in crates, and the seller is paid at once, minus a fee. Villages can
 also post Wanted orders with the price set aside, for others to fill
 from their Storage. */
public final class VillageMarket {

    /** Row key of the P2P Market switch on the Tradesman's settings page. */
    static final String SWITCH = "additions.p2p_market";

    private VillageMarket() {}
    /**
     * The master switch is read from Config on every call, so every entry point below follows the
     * current setting instead of a cached value.
     */
    public static boolean on() { return Config.on(Config.MARKET_ON); }

    /** How many listings of a village's shop are for sale - or -1 when
     the market is off, the village has no shop, or it is closed. */
    public static int listingCount(net.minecraft.server.MinecraftServer server, UUID village) {
        // The -1 sentinel lets a caller tell "nothing to show" (market off, no shop, closed) apart
        // from an open shop that has zero listings on offer.
        if (!on()) return -1;
        // Reads the raw map instead of calling Data.shop, so this query never creates and saves an
        // empty Shop for a village that has none.
        Shop shop = data(server).shops.get(village);
        if (shop == null || !shop.open) return -1;
        int count = 0;
        // A listing counts while unpaused with any goods left, even fewer than one lot: count 2
        // with lot 5 is counted here although buy would refuse it.
        for (Listing listing : shop.listings)
            if (!listing.paused && listing.count > 0) count++;
        return count;
    }

    // ===================================================== data model

    static final class Listing {
        /**
         * Taken from Data.nextId, the one counter shared by listings, orders and wants, so an id
         * is unique across all three kinds and across villages.
         */
        int id;
        /**
         * A later sell adds to this listing only when its normalised kind matches this stack by
         * item and components and the lot size is the same; otherwise it becomes a new listing.
         */
        ItemStack item = ItemStack.EMPTY;   // item + components, count = 1
        int count;                          // listed, not yet ordered
        /**
         * Items per lot. Buyers order whole lots, and load raises a stored lot below 1 to 1, so
         * the divisions count / lot elsewhere never divide by zero.
         */
        int lot;
        /**
         * Set at listing time within band; a restock through sell replaces it for all goods
         * already listed.
         */
        int price;                          // emeralds per lot
        boolean paused;                     // the owner's switch
        // Every batch taken for this listing carried a recycle stamp:
        // returned goods get stamped again.
        boolean spare;
    }

    /**
     * Per-village storefront, created lazily by Data.shop. Listings keep insertion order, which is
     * the order showShop prints them in.
     */
    static final class Shop {
        /**
         * In switch mode isOpen rewrites this from the Tradesman switch, so then it holds the last
         * seen switch state and is what directory, enchantedGoods and listingCount read.
         */
        boolean open;                        // closed by default
        /**
         * When true, buy admits only owner, officer and friend ranks. New shops take the default
         * from Config in Data.shop; loaded shops keep their saved value.
         */
        boolean membersOnly;
        /**
         * Players refused both by buy in this shop and by fill on this village's Wanted orders.
         * Saved as UUID strings; unreadable strings are skipped on load.
         */
        final Set<UUID> blocked = new HashSet<>();
        final List<Listing> listings = new ArrayList<>();
    }

    /**
     * A paid shipment travelling from the seller village to the buyer village. buy and fill create
     * it; deliver removes it when it lands, or hands the goods back to the seller when the buyer
     * village is gone.
     */
    static final class Order {
        int id;
        /**
         * seller and buyer are village ids and must be set; save writes them unconditionally.
         */
        UUID seller, buyer, player;          // player = who ordered (nullable)
        /**
         * Names are captured when the order is made, so dockets, ledgers and notices can still
         * name a village that has since vanished.
         */
        String sellerName = "", buyerName = "", playerName = "";
        /**
         * Stacks no larger than the item's max stack size. For buy they are copies of the listing
         * item; for fill they are the stacks actually taken from Storage, which may be several
         * kinds.
         */
        final List<ItemStack> goods = new ArrayList<>();
        int paid;                            // emeralds charged, fee included
        /**
         * Whole lots in this order; docket and summary work from the goods instead, so this number
         * is informational.
         */
        int lots;
        /**
         * Day numbers from today(), which start at 0; text adds 1. deliver may move arriveDay to
         * tomorrow when crates ran out of room.
         */
        long orderedDay, arriveDay;          // whole days
    }

    /**
     * A village's standing request with its full price paid up front into escrow. fill spends
     * escrow per lot; endWant and refund hand back what remains, and the want is dropped once it
     * is closed and escrow is empty.
     */
    static final class Want {
        int id;
        UUID village, player;                // player = who posted (nullable)
        String villageName = "", playerName = "";
        ItemStack item = ItemStack.EMPTY;    // the wanted item, count = 1
        String ench = "";                    // required enchantment id, or empty
        /**
         * Zero whenever ench is empty; postWant enforces that pairing.
         */
        int level;                           // its minimum level
        int lot;
        int price;                           // emeralds per lot
        /**
         * Lowered by fill as lots are delivered and set to 0 when the order ends, so wantedList
         * skips it even while a refund is still parked.
         */
        int lots;                            // lots still wanted
        long postedDay, endDay;              // whole days
        /**
         * A closed want stays in Data.wants only while escrow is non-empty, so wantsTick can retry
         * handing back its emeralds.
         */
        boolean closed;
        final List<ItemStack> escrow = new ArrayList<>(); // emeralds set aside

        /**
         * Total emeralds across all escrow stacks; fill checks it against lots times price before
         * paying, and endWant reports it as the refunded amount.
         */
        int held() {
            int n = 0;
            for (ItemStack e : escrow) n += e.getCount();
            return n;
        }
    }

    // ====================================================== persistence

    static final class Data extends SavedData {
        /**
         * Keyed by village id. Entries are made on first access through shop() and are never
         * removed here, so a gone village's shop stays saved.
         */
        final Map<UUID, Shop> shops = new HashMap<>();
        /**
         * All orders in transit across every village; tick picks out the due ones and groups them
         * by buyer on each pass.
         */
        final List<Order> orders = new ArrayList<>();
        /**
         * Open wants plus closed ones that still hold emeralds to return.
         */
        final List<Want> wants = new ArrayList<>();
        // Trade log per village, newest first, capped at 50 lines.
        final Map<UUID, Deque<String>> ledgers = new HashMap<>();
        // Messages for offline players (cap 30, oldest dropped).
        final Map<UUID, List<String>> mail = new HashMap<>();
        // Last known stall position per village, for when its stall
        // building can't be read.
        final Map<UUID, BlockPos> stalls = new HashMap<>();
        /**
         * Next id for any listing, order or want; load floors it at 1 so the first id handed out
         * is never 0.
         */
        int nextId = 1;

        /**
         * Loads or creates the one market record under a fixed key in the overworld's data
         * storage, so villages in every dimension share it. The Factory's data-fixer argument is
         * null, so no data-fixer type is applied on load.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(Data::new, Data::load, null), "zentetra_additions_market");
        }

        /**
         * Returns the village's shop, creating and storing a new one on the first call for that
         * id; save then writes it even if it never opens.
         */
        Shop shop(UUID village) {
            return shops.computeIfAbsent(village, k -> {
                Shop s = new Shop();
                // Only brand-new shops read the config default; an existing shop keeps whatever
                // was set through members_only.
                s.membersOnly = Config.on(Config.MARKET_MEMBERS_ONLY_DEFAULT);
                return s;
            });
        }

        /**
         * Splits a trade line into the prefix "Day N BOUGHT|SOLD" (group 1), count (2), goods text
         * (3, lazy so it ends at the first " for " followed by digits), price (4) and the tail
         * (5). "Day 4 BOUGHT 3 Bread from A for 6 (P), arrives day 7" gives group 3 "Bread from
         * A", group 4 "6", group 5 " (P), arrives day 7".
         */
        private static final java.util.regex.Pattern SAME = java.util.regex.Pattern.compile(
            "^(Day \\d+ (?:BOUGHT|SOLD)) (\\d+) (.+?) for (\\d+)(.*)$");

        /** Adds a line at the top of a village's ledger. A BOUGHT line that
         * matches the newest one (same day, goods and tail) is merged into it,
         * summing count and price. The oldest line drops off past 50. */
        void ledger(UUID village, String line) {
            // The village's deque is created on its first line.
            Deque<String> d = ledgers.computeIfAbsent(village, k -> new ArrayDeque<>());
            var now = SAME.matcher(line);
            // Both the new line and the current head must parse with SAME; SOLD lines parse too
            // but fail the BOUGHT test below, so every sale keeps its own line.
            if (now.matches() && !d.isEmpty()) {
                var last = SAME.matcher(d.peekFirst());
                // Same prefix means same day and kind; same group 3 and group 5 mean same goods,
                // seller, player and arrival day. Only then are the two lines one purchase in the
                // ledger.
                if (last.matches() && line.contains(" BOUGHT ")
                    && last.group(1).equals(now.group(1))
                    && last.group(3).equals(now.group(3)) && last.group(5).equals(now.group(5))) {
                    // Worked merge: head "Day 4 BOUGHT 3 Bread from A for 6 (P), arrives day 7"
                    // and incoming "Day 4 BOUGHT 2 Bread from A for 4 (P), arrives day 7" become
                    // "Day 4 BOUGHT 5 Bread from A for 10 (P), arrives day 7", which replaces the
                    // old head.
                    d.removeFirst();
                    line = now.group(1) + " "
                         + (Integer.parseInt(last.group(2)) + Integer.parseInt(now.group(2))) + " "
                         + now.group(3) + " for "
                         + (Integer.parseInt(last.group(4)) + Integer.parseInt(now.group(4)))
                         + now.group(5);
                }
            }
            // Newest first: the ledger command reads from the head and shows only the first 15, so
            // the latest trades are what leaders see.
            d.addFirst(line);
            while (d.size() > 50) d.removeLast();
            setDirty();
        }

        /**
         * Writes every collection as list tags in a fixed layout that load reads back key by key;
         * item stacks go through the registry provider so enchantments and other components are
         * kept.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.putInt("next", nextId);
            ListTag shopList = new ListTag();
            for (Map.Entry<UUID, Shop> e : shops.entrySet()) {
                CompoundTag t = new CompoundTag();
                Shop s = e.getValue();
                t.putUUID("v", e.getKey());
                t.putBoolean("open", s.open);
                t.putBoolean("members", s.membersOnly);
                ListTag bl = new ListTag();
                for (UUID u : s.blocked) bl.add(StringTag.valueOf(u.toString()));
                t.put("blocked", bl);
                ListTag ls = new ListTag();
                for (Listing l : s.listings) {
                    // Listings with no item are not written; load would drop such an entry anyway.
                    if (l.item.isEmpty()) continue;
                    CompoundTag lt = new CompoundTag();
                    lt.putInt("id", l.id);
                    // Saved as one item; how many are listed is kept in "count" instead.
                    lt.put("item", l.item.copyWithCount(1).save(reg));
                    lt.putInt("count", l.count);
                    lt.putInt("lot", l.lot);
                    lt.putInt("price", l.price);
                    lt.putBoolean("paused", l.paused);
                    // Written only when true; a missing key reads back as false.
                    if (l.spare) lt.putBoolean("spare", true);
                    ls.add(lt);
                }
                t.put("listings", ls);
                shopList.add(t);
            }
            tag.put("shops", shopList);
            ListTag ol = new ListTag();
            for (Order o : orders) {
                CompoundTag t = new CompoundTag();
                t.putInt("id", o.id);
                t.putUUID("seller", o.seller);
                t.putUUID("buyer", o.buyer);
                // The ordering player is optional, so it is written only when known and load
                // guards it with hasUUID.
                if (o.player != null) t.putUUID("player", o.player);
                t.putString("sellerName", o.sellerName);
                t.putString("buyerName", o.buyerName);
                t.putString("playerName", o.playerName);
                t.putInt("paid", o.paid);
                t.putInt("lots", o.lots);
                t.putLong("ordered", o.orderedDay);
                t.putLong("arrive", o.arriveDay);
                ListTag g = new ListTag();
                // Empty goods stacks are left out; load skips empties too, so a round trip never
                // grows them.
                for (ItemStack s : o.goods) if (!s.isEmpty()) g.add(s.save(reg));
                t.put("goods", g);
                ol.add(t);
            }
            tag.put("orders", ol);
            // Wanted orders, with the emeralds they hold.
            ListTag wl = new ListTag();
            for (Want w : wants) {
                // A want with neither an item nor escrow has nothing left to restore, so it is not
                // written. One with escrow but no item is kept so its emeralds can still go back.
                if (w.village == null || (w.item.isEmpty() && w.escrow.isEmpty())) continue;
                CompoundTag t = new CompoundTag();
                t.putInt("id", w.id);
                t.putUUID("village", w.village);
                if (w.player != null) t.putUUID("player", w.player);
                t.putString("villageName", w.villageName);
                t.putString("playerName", w.playerName);
                if (!w.item.isEmpty()) t.put("item", w.item.copyWithCount(1).save(reg));
                t.putString("ench", w.ench);
                t.putInt("level", w.level);
                t.putInt("lot", w.lot);
                t.putInt("price", w.price);
                t.putInt("lots", w.lots);
                t.putLong("posted", w.postedDay);
                t.putLong("end", w.endDay);
                t.putBoolean("closed", w.closed);
                ListTag es = new ListTag();
                for (ItemStack e : w.escrow) if (!e.isEmpty()) es.add(e.save(reg));
                t.put("escrow", es);
                wl.add(t);
            }
            tag.put("wants", wl);
            // Iterating a deque goes head first, so lines are written newest first; load's addLast
            // keeps that order.
            ListTag ledg = new ListTag();
            for (Map.Entry<UUID, Deque<String>> e : ledgers.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("v", e.getKey());
                ListTag lines = new ListTag();
                for (String s : e.getValue()) lines.add(StringTag.valueOf(s));
                t.put("lines", lines);
                ledg.add(t);
            }
            tag.put("ledgers", ledg);
            ListTag mailList = new ListTag();
            for (Map.Entry<UUID, List<String>> e : mail.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("p", e.getKey());
                ListTag lines = new ListTag();
                for (String s : e.getValue()) lines.add(StringTag.valueOf(s));
                t.put("lines", lines);
                mailList.add(t);
            }
            tag.put("mail", mailList);
            ListTag stallList = new ListTag();
            for (Map.Entry<UUID, BlockPos> e : stalls.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("v", e.getKey());
                // The position is packed into one long by asLong and unpacked by BlockPos.of on
                // load.
                t.putLong("pos", e.getValue().asLong());
                stallList.add(t);
            }
            tag.put("stalls", stallList);
            return tag;
        }

        /**
         * Rebuilds Data from the layout save writes. Missing keys read as 0, false, empty strings
         * or empty lists, so a record lacking a section loads with defaults.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            // A missing or zero counter restarts at 1.
            d.nextId = Math.max(1, tag.getInt("next"));
            for (Tag x : tag.getList("shops", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) x;
                Shop s = new Shop();
                s.open = t.getBoolean("open");
                s.membersOnly = t.getBoolean("members");
                for (Tag b : t.getList("blocked", Tag.TAG_STRING)) {
                    // A malformed UUID string is skipped rather than failing the whole load.
                    try { s.blocked.add(UUID.fromString(b.getAsString())); }
                    catch (IllegalArgumentException ignored) {}
                }
                for (Tag y : t.getList("listings", Tag.TAG_COMPOUND)) {
                    CompoundTag lt = (CompoundTag) y;
                    Listing l = new Listing();
                    l.id = lt.getInt("id");
                    // parseOptional yields an empty stack for a missing or unreadable item, and
                    // such listings are dropped a few lines below.
                    l.item = ItemStack.parseOptional(reg, lt.getCompound("item"));
                    l.count = lt.getInt("count");
                    // A lot below 1 is raised to 1 so lot arithmetic stays defined.
                    l.lot = Math.max(1, lt.getInt("lot"));
                    l.price = lt.getInt("price");
                    l.paused = lt.getBoolean("paused");
                    l.spare = lt.getBoolean("spare");
                    if (!l.item.isEmpty()) s.listings.add(l);
                }
                d.shops.put(t.getUUID("v"), s);
            }
            for (Tag x : tag.getList("orders", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) x;
                Order o = new Order();
                o.id = t.getInt("id");
                o.seller = t.getUUID("seller");
                o.buyer = t.getUUID("buyer");
                if (t.hasUUID("player")) o.player = t.getUUID("player");
                o.sellerName = t.getString("sellerName");
                o.buyerName = t.getString("buyerName");
                o.playerName = t.getString("playerName");
                o.paid = t.getInt("paid");
                o.lots = t.getInt("lots");
                o.orderedDay = t.getLong("ordered");
                o.arriveDay = t.getLong("arrive");
                for (Tag g : t.getList("goods", Tag.TAG_COMPOUND)) {
                    ItemStack s = ItemStack.parseOptional(reg, (CompoundTag) g);
                    if (!s.isEmpty()) o.goods.add(s);
                }
                d.orders.add(o);
            }
            for (Tag x : tag.getList("wants", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) x;
                Want w = new Want();
                w.id = t.getInt("id");
                w.village = t.getUUID("village");
                if (t.hasUUID("player")) w.player = t.getUUID("player");
                w.villageName = t.getString("villageName");
                w.playerName = t.getString("playerName");
                // A missing "item" compound parses as an empty stack, which the check below turns
                // into a closed order with nothing wanted.
                w.item = ItemStack.parseOptional(reg, t.getCompound("item"));
                w.ench = t.getString("ench");
                w.level = t.getInt("level");
                w.lot = Math.max(1, t.getInt("lot"));
                w.price = t.getInt("price");
                w.lots = t.getInt("lots");
                w.postedDay = t.getLong("posted");
                w.endDay = t.getLong("end");
                w.closed = t.getBoolean("closed");
                for (Tag g : t.getList("escrow", Tag.TAG_COMPOUND)) {
                    ItemStack e = ItemStack.parseOptional(reg, (CompoundTag) g);
                    if (!e.isEmpty()) w.escrow.add(e);
                }
                // An order whose item is gone can never fill: close it so its
                // emeralds are refunded instead of waiting out the timer.
                if (w.item.isEmpty()) { w.closed = true; w.lots = 0; }
                // A closed order with nothing left set aside has no work to do.
                if (w.closed && w.escrow.isEmpty()) continue;
                // The wants kept include closed ones still holding emeralds; wantsTick retries
                // their refund.
                d.wants.add(w);
            }
            for (Tag x : tag.getList("ledgers", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) x;
                Deque<String> lines = new ArrayDeque<>();
                // addLast keeps the saved newest-first order, so the head stays the newest line.
                for (Tag l : t.getList("lines", Tag.TAG_STRING)) lines.addLast(l.getAsString());
                d.ledgers.put(t.getUUID("v"), lines);
            }
            for (Tag x : tag.getList("mail", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) x;
                List<String> lines = new ArrayList<>();
                for (Tag l : t.getList("lines", Tag.TAG_STRING)) lines.add(l.getAsString());
                // Mail boxes are restored as saved; onLogin removes a box when it is read.
                d.mail.put(t.getUUID("p"), lines);
            }
            for (Tag x : tag.getList("stalls", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) x;
                // Remembered stall positions come back from their packed longs.
                d.stalls.put(t.getUUID("v"), BlockPos.of(t.getLong("pos")));
            }
            return d;
        }
    }

    // =================================================== villages & ranks

    static Data data(MinecraftServer s) { return Data.get(s); }

    /**
     * Linear scan of all village managers by id. A null id or an id no manager has gives null,
     * which callers read as "the village is gone".
     */
    static VillageManager village(MinecraftServer s, UUID id) {
        if (id == null) return null;
        for (VillageManager m : VillageManagerRegistry.get(s).all())
            if (id.equals(m.getVillageId())) return m;
        return null;
    }

    /**
     * First manager in the player's own level whose area contains the player's block; when areas
     * overlap, registry order decides.
     */
    static VillageManager villageAt(ServerPlayer p) {
        for (VillageManager m : VillageManagerRegistry.get(p.server).all())
            if (m.getLevel() == p.serverLevel() && m.contains(p.blockPosition())) return m;
        return null;
    }

    /** Their rank IN this village, or null when it's unclaimed/gone. */
    static ClaimRank rank(VillageManager mgr, UUID player) {
        // A claim without an owner yields null, and so does any runtime or linkage failure from
        // the claim API, so callers see one "no rank" answer for all of these.
        try {
            VillageClaim c = mgr.claim();
            return c == null || !c.hasOwner() ? null : c.rankOf(player);
        } catch (RuntimeException | LinkageError e) { return null; }
    }
    /** Who may run the village's market (see Standing). */
    static boolean leader(VillageManager mgr, UUID player) { return Standing.leader(mgr, player); }
    /**
     * Owner, officer or friend; every other rank and null count as outsiders.
     */
    static boolean member(VillageManager mgr, UUID player) {
        ClaimRank r = rank(mgr, player);
        return r == ClaimRank.OWNER || r == ClaimRank.OFFICER || r == ClaimRank.FRIEND;
    }
    /** Every village they belong to. */
    static List<VillageManager> homes(ServerPlayer p) {
        // Scans every village in the registry; buy uses the result to decide where purchased goods
        // may go.
        List<VillageManager> out = new ArrayList<>();
        for (VillageManager m : VillageManagerRegistry.get(p.server).all())
            if (member(m, p.getUUID())) out.add(m);
        return out;
    }

    /**
     * Prefers the styled market name and falls back to VillageAudience's name when it is null or
     * blank.
     */
    static String name(VillageManager mgr) {
        String named = NameStyles.villageName(mgr, "market", false);
        return named != null && !named.isBlank() ? named : VillageAudience.name(mgr);
    }

    // ============================================== stall, tradesman, distance

    /** The stall's counter - remembered for when the stall can't be read,
     refreshed every 30s while the village is loaded (tick below). */
    static BlockPos stallPos(VillageManager mgr) {
        // When a stall building is found its spot is returned and, if it differs from the
        // remembered one, stored and marked dirty; when none is found the remembered spot is used.
        Data d = data(mgr.getLevel().getServer());
        MerchantStallBuilding s = stall(mgr);
        if (s != null) {
            BlockPos p = stallSpot(s);
            if (p != null && !p.equals(d.stalls.get(mgr.getVillageId()))) {
                d.stalls.put(mgr.getVillageId(), p.immutable());
                d.setDirty();
            }
            return p;
        }
        // No stall found: forget the remembered one only when the village's
        // buildings are known and none of them is a stall.
        if (!mgr.getBuildings().isEmpty() && d.stalls.remove(mgr.getVillageId()) != null) d.setDirty();
        return d.stalls.get(mgr.getVillageId());
    }

    /** Is there somewhere to send what the village buys: a stall found now,
     * or a remembered one. */
    static boolean hasStall(VillageManager mgr) {
        // Goes through stallPos, so asking also refreshes or clears the remembered position.
        return stallPos(mgr) != null;
    }

    /** The village's Merchant Stall: a valid one first, then one whose
     shape is valid, then any. */
    static MerchantStallBuilding stall(VillageManager mgr) {
        // One pass ranks the stalls: the first fully valid one is returned at once; otherwise the
        // first with a valid shape wins, then the first of any kind.
        MerchantStallBuilding shaped = null, any = null;
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof MerchantStallBuilding s)) continue;
            if (s.isValid()) return s;
            // isShapeValid may throw; such a stall can still serve as the "any" fallback.
            try {
                if (shaped == null && s.isShapeValid()) shaped = s;
            } catch (RuntimeException | LinkageError ignored) {}
            if (any == null) any = s;
        }
        return shaped != null ? shaped : any;
    }

    /** The village's living Tradesmen. */
    static java.util.List<NpcEntity> tradesmen(VillageManager mgr) {
        // Only villagers whose puppet is loaded, alive and a TRADESMAN count; unloaded villagers
        // are left out, unlike in whyNoShop.
        java.util.List<NpcEntity> out = new java.util.ArrayList<>();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && n.getProfession()
                == com.alex.test.village.villagers.core.Profession.TRADESMAN)
                out.add(n);
        }
        return out;
    }

    /** Why the village can't run a shop, or null. A villager whose puppet
     isn't loaded counts as a possible Tradesman. */
    static String whyNoShop(VillageManager mgr) {
        // Checked before the Tradesman, so a village lacking both is told about the stall first.
        if (stall(mgr) == null)
            return "it needs a Merchant Stall";
        // The first villager that is unloaded or a Tradesman ends the search with no reason. Only
        // when every villager is loaded with another profession, or there are none at all, does it
        // ask for a Tradesman.
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || n.getProfession()
                == com.alex.test.village.villagers.core.Profession.TRADESMAN) return null;
        }
        return "it needs a Tradesman";
    }

    /**
     * Tries the counter, then the room centre, then the entry tile, each guarded because the
     * building API may throw; the entry tile's result may still be null.
     */
    static BlockPos stallSpot(MerchantStallBuilding s) {
        try { BlockPos c = s.getCounterPos(); if (c != null) return c; }
        catch (RuntimeException | LinkageError e) { /* fall back to the room */ }
        try { return s.centerTile(); }
        catch (RuntimeException | LinkageError e) { return s.entryTile(); }
    }

    /** Trade happens AT the stall: within reach of it, or of its
     Tradesman. */
    static boolean atStall(ServerPlayer p, VillageManager seller) {
        // Reach is a block radius compared in squared form. With reach 8 the limit is 64: a player
        // offset (5, 0, 5) from the counter has 50 and is inside, one at (6, 0, 6) has 72 and is
        // outside.
        int reach = Config.MARKET_STALL_REACH.get();
        // A player in another dimension is never at this stall.
        if (p.serverLevel() != seller.getLevel()) return false;
        MerchantStallBuilding s = stall(seller);
        if (s != null && stallSpot(s) != null
            && stallSpot(s).distSqr(p.blockPosition()) <= (double) reach * reach) return true;
        // Any living Tradesman within 12 blocks (squared 144) also counts, so a Tradesman away
        // from the stall is a second place to order.
        for (NpcEntity n : tradesmen(seller))
            if (n.distanceToSqr(p) <= 12.0 * 12.0) return true;
        return false;
    }

    /** Whole days of overworld day time. */
    static long today(MinecraftServer s) { return s.overworld().getDayTime() / 24000L; }

    /** Different dimensions, or bells more than MARKET_FAR_BLOCKS apart. */
    static boolean far(VillageManager seller, VillageManager buyer) {
        // Another dimension is always far; a missing bell on either side counts as near.
        if (seller.getLevel() != buyer.getLevel()) return true;
        BlockPos a = seller.getBellPos(), b = buyer.getBellPos();
        if (a == null || b == null) return false;
        // Only horizontal distance counts. With MARKET_FAR_BLOCKS 1000, bells 800 blocks apart on
        // X and 700 on Z give 640000 + 490000 = 1130000 > 1000000, so the trip is far.
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz > (double) Config.MARKET_FAR_BLOCKS.get() * Config.MARKET_FAR_BLOCKS.get();
    }

    /**
     * Delivery time in whole days, the longer setting for far trips.
     */
    static int days(VillageManager seller, VillageManager buyer) {
        return far(seller, buyer) ? Config.MARKET_FAR_DAYS.get() : Config.MARKET_DAYS.get();
    }

    // ================================================================ valuation

    /** Emerald value, lowered for wear: a worn item keeps at least
     MARKET_USED_FLOOR_PCT of the full value. */
    static double value(ItemStack item) {
        // Full emerald value comes from MarketPriceList and is then scaled linearly between the
        // floor percentage and 100% by the share of durability left.
        double v = MarketPriceList.value(item);
        // Items worth nothing, items that can't take damage and undamaged items keep the list
        // value unchanged.
        if (v <= 0.0 || !item.isDamageableItem() || !item.isDamaged() || item.getMaxDamage() <= 0)
            return v;
        double left = (double) Math.max(0, item.getMaxDamage() - item.getDamageValue()) / item.getMaxDamage();
        int floor = Config.MARKET_USED_FLOOR_PCT.get();
        // Example: value 20, floor 40, three quarters of durability left gives 20 x (40 + 60 x
        // 0.75) / 100 = 17.
        return v * (floor + (100 - floor) * left) / 100.0;
    }

    /** Legal prices for a lot, as {low, high}. */
    static int[] band(ItemStack item, int lot) {
        // Worked band with value 2.5, lot 4, 20% below and 50% above: v = 10, lo = floor(8.0) = 8,
        // hi = floor(15.0) = 15, so prices 8 to 15 are legal.
        double v = value(item) * lot;
        int lo = (int) Math.floor(v * (100 - Config.MARKET_BELOW_PCT.get()) / 100.0);
        int hi = (int) Math.floor(v * (100 + Config.MARKET_ABOVE_PCT.get()) / 100.0);
        // The low end is at least 1. A lot worth 0.3 with 50% above gives lo 1 but hi floor(0.45)
        // = 0, so {0, 0} is returned and callers ask for a bigger lot.
        lo = Math.max(1, lo);
        // {0, 0} means no whole price fits: the lot is worth too little.
        if (hi < lo) return new int[]{0, 0};
        return new int[]{lo, hi};
    }

    /** Base listings, plus one per MARKET_LISTINGS_EVERY villagers over
     MARKET_LISTINGS_FROM, capped at MARKET_LISTINGS_MAX. */
    static int listingsAllowed(VillageManager mgr) {
        // Example with base 3, from 10, every 5 and max 8: 27 villagers give (27 - 10) / 5 = 3
        // extra in integer division, so 6 listings; 8 villagers give 3.
        int villagers = mgr.getVillagers().size();
        int extra = Math.max(0, villagers - Config.MARKET_LISTINGS_FROM.get()) / Config.MARKET_LISTINGS_EVERY.get();
        return Math.min(Config.MARKET_LISTINGS_MAX.get(), Config.MARKET_LISTINGS_BASE.get() + extra);
    }

    /**
     * Example at 5%: price 30 gives round(1.5) = 2 and the seller keeps 28; price 2 gives
     * round(0.1) = 0; at 60% price 2 gives round(1.2) = 1, which is also the cap price - 1.
     */
    static int fee(int price) {
        int pct = Config.MARKET_FEE_PCT.get();
        // Rounded, and at most price - 1 so the seller always keeps something.
        return pct <= 0 || price <= 1 ? 0
            : Math.min(price - 1, (int) Math.round(price * pct / 100.0));
    }

    static String em(int n) { return n + (n == 1 ? " emerald" : " emeralds"); }

    // ====================================================== listability

    /** Why an item can't enter trade, or null. Shared by listing and by
     Wanted orders. */
    static String whyNotListable(ItemStack s) {
        // Checks tokens first, then damage when used goods are switched off, then whether any
        // component differs from the item's defaults outside the allowed set.
        if (isToken(s)) return "profession and building tokens can't be traded";
        if (s.isDamaged() && !Config.on(Config.MARKET_USED_ON)) return "damaged items can't be listed on this server";
        // Only the patch against the item's defaults is inspected, so components an item has by
        // default never disqualify it; a removed default component is also a patch entry and is
        // judged the same way.
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : s.getComponentsPatch().entrySet()) {
            DataComponentType<?> type = e.getKey();
            if (type != DataComponents.CUSTOM_DATA && type != DataComponents.ITEM_NAME && type != DataComponents.FOOD
                && type != DataComponents.ENCHANTMENTS && type != DataComponents.STORED_ENCHANTMENTS
                && type != DataComponents.REPAIR_COST && type != DataComponents.CUSTOM_NAME
                && type != DataComponents.LORE && type != DataComponents.DAMAGE
                && type != DataComponents.ENCHANTMENT_GLINT_OVERRIDE)
                return "items with contents or special data (potions, shulker boxes, maps...) can't be listed yet";
        }
        return null;
    }

    /** Profession and building tokens are village assets, not market goods. */
    static boolean isToken(ItemStack s) {
        // The class test catches the village mod's token items; if that class can't be resolved,
        // the id test below still runs.
        try { if (s.getItem() instanceof VillageTokenItem) return true; }
        catch (RuntimeException | LinkageError ignored) {}
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(s.getItem());
        // Only items of the three listed namespaces are examined further; within them any path
        // ending in "_token", or named in DefenderTokens.TOKENS, is a token.
        if (!"zentetra".equals(key.getNamespace()) && !"dynamicvillages".equals(key.getNamespace())
            && !"villagermod".equals(key.getNamespace())) return false;
        if (key.getPath().endsWith("_token")) return true;
        for (String token : DefenderTokens.TOKENS)
            if (token.equals(key.getPath())) return true;
        return false;
    }

    /**
     * The label is both shown to players and used as a grouping key by docket, summary and
     * deliver, so changing its format changes how those group goods.
     */
    static String label(ItemStack s) {
        String n = s.getHoverName().getString();
        FoodProperties food = s.get(DataComponents.FOOD);
        FoodProperties base = s.getItem().components().get(DataComponents.FOOD);
        // Food whose properties differ from the item's default gets its nutrition appended, so
        // altered food reads apart from plain food of the same item.
        if (food != null && base != null && !food.equals(base)) n += " (" + food.nutrition() + " food)";
        List<String> parts = new ArrayList<>();
        // Example: max damage 250 and damage 50 give "used, 80% left".
        if (s.isDamageableItem() && s.isDamaged() && s.getMaxDamage() > 0)
            parts.add("used, " + Math.round(100.0 * Math.max(0, s.getMaxDamage() - s.getDamageValue()) / s.getMaxDamage()) + "% left");
        for (var e : enchantments(s).entrySet())
            parts.add(Enchantment.getFullname(e.getKey(), e.getIntValue()).getString());
        return parts.isEmpty() ? n : n + " (" + String.join(", ", parts) + ")";
    }

    /**
     * Stored enchantments (books) win when non-empty, then applied ones, then the shared empty
     * set, so callers never get null.
     */
    static ItemEnchantments enchantments(ItemStack s) {
        ItemEnchantments e = s.get(DataComponents.STORED_ENCHANTMENTS);
        if (e == null || e.isEmpty()) e = s.get(DataComponents.ENCHANTMENTS);
        return e == null ? ItemEnchantments.EMPTY : e;
    }

    /** Labels of the enchanted goods for sale in open shops. */
    static List<String> enchantedGoods(MinecraftServer server) {
        // Only open shops, and only unpaused listings holding at least one whole lot; labels are
        // kept once each by exact text.
        List<String> out = new ArrayList<>();
        for (Shop sh : data(server).shops.values()) {
            if (!sh.open) continue;
            for (Listing l : sh.listings) {
                if (l.paused || l.count < l.lot) continue;
                if (!enchantments(l.item).isEmpty()) {
                    String nm = label(l.item);
                    if (!out.contains(nm)) out.add(nm);
                }
            }
        }
        return out;
    }

    // ============================================ open / close / list / edit

    /** With MenuExpander the switch lives on the Tradesman's settings
     page; without it, the /village market open command. */
    static boolean switchMode() { return MenuExpanderBridge.present(); }

    /** In switch mode the shop is open when any Tradesman's switch is on
     and the village has a stall; the shop's stored state follows the
     switch. With no Tradesman loaded, the stored state stands. */
    static boolean isOpen(VillageManager mgr) {
        // Reading the state may also write it: in switch mode the stored flag is updated from the
        // Tradesmen, so the caller's Data must be the live record.
        Data d = data(mgr.getLevel().getServer());
        // Goes through shop(), so asking about a village creates its Shop if missing.
        Shop s = d.shop(mgr.getVillageId());
        if (!switchMode()) return s.open;
        List<NpcEntity> t = tradesmen(mgr);
        // No Tradesman loaded: the stored flag stands, and whyNoShop must also pass, which here
        // checks the stall and that some villager could still be a Tradesman.
        if (t.isEmpty()) return s.open && whyNoShop(mgr) == null;
        boolean on = false;
        // One Tradesman with the switch row on is enough to open the shop; all must be off for it
        // to close.
        for (NpcEntity n : t) if (MenuExpanderBridge.rowBool(n, SWITCH, false)) on = true;
        // Writes the switch state back so code that reads Shop.open directly (listingCount,
        // directory, enchantedGoods, settle) agrees with the switch.
        if (on != s.open) { s.open = on; d.setDirty(); }
        // With the switch on but no stall, this reports closed while the stored flag stays on.
        return on && stall(mgr) != null;
    }

    /** What the "not open" message asks for - the right sentence per mode. */
    static String openHint() {
        // The wording must match the mode, because openShop refuses to run in switch mode.
        return switchMode()
            ? "Turn on P2P Market on your Tradesman's settings page first."
            : "Open the shop first: /village market open";
    }

    /**
     * Command-mode control only; in switch mode it refuses and points to the Tradesman page.
     */
    static Component openShop(ServerPlayer p, VillageManager mgr, boolean open) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        if (switchMode()) return err("Use the P2P Market switch on your Tradesman's settings page.");
        Data d = data(p.server);
        Shop s = d.shop(mgr.getVillageId());
        // Opening checks whyNoShop; closing never does, so a shop can always be closed.
        if (open) {
            String why = whyNoShop(mgr);
            if (why != null) return err(name(mgr) + " can't open a shop: " + why + ".");
        }
        s.open = open;
        d.setDirty();
        // Opening and closing go into the ledger with the player's name.
        d.ledger(mgr.getVillageId(), stamp(p.server) + (open
            ? " Shop opened by " : " Shop closed by ") + p.getName().getString());
        return ok(open
            ? "The " + name(mgr) + " market shop is open. List goods with /village market sell."
            : "The " + name(mgr) + " shop is closed. Its listings stay; reopen it any time.");
    }

    /** Hold the sold item: its same kind (enchantments too) must sit in
     village-owned Storage, because listed goods are taken FROM Storage. */
    static Component sell(ServerPlayer p, VillageManager mgr, ItemStack held, int count, int lot, int price) {
        // Order of checks: rank, open shop, listable kind, positive value, lot and count ranges,
        // price band, listing slots, then stock. Nothing is taken from Storage until all of them
        // pass.
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can list goods.");
        Data d = data(p.server);
        Shop s = d.shop(mgr.getVillageId());
        // Listing needn't happen at the stall: the goods come from Storage.
        if (!isOpen(mgr)) return err(openHint());
        // The listed kind is the held item normalised for market matching.
        ItemStack one = VillageStamps.marketKind(held.copyWithCount(1));
        // All checks use the normalised kind, not the held stack, so the held item only tells
        // which goods to take from Storage.
        String why = whyNotListable(one);
        if (why != null) return err(why.substring(0, 1).toUpperCase(Locale.ROOT) + why.substring(1) + ".");
        // An item with no market value can't be priced, since band would give {0, 0}.
        if (value(one) <= 0.0) return err(label(one) + " can't be sold on the market.");
        // A lot is at most one stack, so unstackable items such as tools always trade one per lot.
        if (lot < 1 || lot > one.getMaxStackSize()) return err("A lot is 1 to " + one.getMaxStackSize() + ".");
        // The cap is 4096 items, 64 stacks of 64, whatever the item's own stack size.
        if (count < lot || count > 64 * 64) return err("List at least one lot, and no more than 64 stacks at once.");
        int[] b = band(one, lot);
        if (b[0] == 0) return err(lot + " " + one.getHoverName().getString() + " is worth too little for a lot: make the lot bigger.");
        if (price < b[0] || price > b[1])
            return err("A lot of " + lot + " " + one.getHoverName().getString() + " can be " + b[0] + " to " + b[1] + " emeralds.");

        // Looks for a listing of the same kind and the same lot size; the same item at another lot
        // size becomes a separate listing. With several matches the last one wins.
        Listing existing = null;
        for (Listing l : s.listings)
            if (ItemStack.isSameItemSameComponents(l.item, one) && l.lot == lot) existing = l;
        // The slot cap applies only to new listings; adding stock to an existing one is always
        // allowed.
        if (existing == null && s.listings.size() >= listingsAllowed(mgr))
            return err(name(mgr) + " can have " + listingsAllowed(mgr) + " listings (more once it has over "
                + Config.MARKET_LISTINGS_FROM.get() + " villagers).");

        ServerLevel level = mgr.getLevel();
        // Counted first so a shortage is refused before anything leaves Storage.
        int have = VillageStock.countOwnLike(level, mgr, one);
        if (have < count)
            return err("Storage has " + have + " " + label(one) + " of the village's own.");
        int took = 0;
        boolean spare = true;
        // takeOwnLike may hand back less than asked; the listing takes only what came out, and
        // spare stays true only if every stack taken carries the recycle stamp.
        for (ItemStack g : VillageStock.takeOwnLike(level, mgr, one, count)) {
            took += g.getCount();
            if (!VillageStamps.recycleStamped(g)) spare = false;
        }
        // Nothing taken means nothing is listed and no listing is created.
        if (took == 0) return err("Couldn't take them from Storage (are its chests loaded?).");

        Listing l = existing;
        if (l == null) {
            l = new Listing();
            // The id is taken only now, so refused requests use up no ids.
            l.id = d.nextId++;
            l.item = one.copy();
            l.lot = lot;
            l.spare = spare;
            s.listings.add(l);
        } else {
            // Stays spare only if every batch was.
            l.spare = l.spare && spare;
        }
        // The new price applies to the whole listing, old stock included, and restocking unpauses
        // a paused listing.
        l.count += took;
        l.price = price;
        l.paused = false;
        d.setDirty();
        d.ledger(mgr.getVillageId(), stamp(p.server) + " " + p.getName().getString()
            + " listed " + took + " " + label(one) + " (" + lot + " for " + price + ")");
        // Example: the listing now holds 10 with lot 4, so the reply says "2 lots of 4"; the 2
        // left over stay listed but can't be bought until more arrive.
        return ok("Listed " + took + " " + label(one) + ": " + (l.count / lot)
            + (l.count / lot == 1 ? " lot" : " lots") + " of " + lot + ", " + em(price) + " each.");
    }

    /** Pull a listing back: unsold goods return to village Storage (not
     the player's inventory - they are village goods). */
    static Component remove(ServerPlayer p, VillageManager mgr, int id) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        Data d = data(p.server);
        Shop s = d.shop(mgr.getVillageId());
        Listing l = find(s, id);
        if (l == null) return err("No listing " + id + " here.");

        // returnStock puts back all it can. If Storage fills up, the listing survives, paused and
        // holding only what didn't fit, so goods are never lost.
        int left = returnStock(mgr, l);
        if (left > 0) {
            l.count = left;
            l.paused = true;
            d.setDirty();
            return err("Storage is full: " + left + " are still in the shop (paused). Make room and try again.");
        }
        // Removed only when every item went back.
        s.listings.remove(l);
        d.setDirty();
        return ok("Taken off the market; the goods are back in Storage.");
    }

    static Component pause(ServerPlayer p, VillageManager mgr, int id, boolean paused) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        Data d = data(p.server);
        Listing l = find(d.shop(mgr.getVillageId()), id);
        if (l == null) return err("No listing " + id + " here.");
        l.paused = paused;
        d.setDirty();
        String what = l.lot + " x " + label(l.item);
        return ok(paused ? what + " paused: hidden from buyers." : what + " is for sale again.");
    }

    static Component price(ServerPlayer p, VillageManager mgr, int id, int price) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        Data d = data(p.server);
        Listing l = find(d.shop(mgr.getVillageId()), id);
        if (l == null) return err("No listing " + id + " here.");
        // The band is recomputed from today's value, so after a price-list change or for worn
        // goods the allowed range can differ from when the goods were listed.
        int[] b = band(l.item, l.lot);
        if (price < b[0] || price > b[1])
            return err("This lot can be " + b[0] + " to " + b[1] + " emeralds.");
        l.price = price;
        d.setDirty();
        return ok(l.lot + " x " + label(l.item) + " now " + price + " emerald" + (price == 1 ? "" : "s") + " a lot.");
    }

    static Component block(ServerPlayer p, VillageManager mgr, ServerPlayer target, boolean block) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        Data d = data(p.server);
        Shop s = d.shop(mgr.getVillageId());
        // Blocking affects buy here and fill on this village's Wanted orders; orders already
        // placed are not touched.
        if (block) s.blocked.add(target.getUUID());
        else s.blocked.remove(target.getUUID());
        d.setDirty();
        return ok(target.getName().getString() + (block ? " can't buy from " : " can buy from ")
            + name(mgr) + "'s shop.");
    }

    static Component membersOnly(ServerPlayer p, VillageManager mgr, boolean on) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        Data d = data(p.server);
        // Goes through shop(), so setting this on a village without a shop creates one.
        d.shop(mgr.getVillageId()).membersOnly = on;
        d.setDirty();
        return ok(on ? "Only the village's owner, officers and friends can buy now."
            : "Anyone can buy now (except blocked and Hostile players).");
    }

    /**
     * Linear search; ids are unique, so the first hit is the only one.
     */
    static Listing find(Shop s, int id) {
        for (Listing l : s.listings) if (l.id == id) return l;
        return null;
    }

    /** Puts a listing's goods back into Storage. Returns how many did not
     fit; the listing's count is left to the caller. */
    static int returnStock(VillageManager mgr, Listing l) {
        // Puts goods back in max-stack chunks, re-stamping them with the current game time when
        // the listing was spare, and stops at the first chunk Storage can't fully take.
        int left = l.count;
        int max = l.item.getMaxStackSize();
        while (left > 0) {
            int n = Math.min(max, left);
            ItemStack back = l.item.copyWithCount(n);
            if (l.spare) VillageStamps.recycleStamp(back, mgr.getLevel().getGameTime());
            ItemStack rest = VillageStock.put(mgr.getLevel(), mgr, back);
            // Example: 100 left, stack size 64. The first chunk of 64 fits and 36 remain; the
            // second chunk of 36 comes back with 10, so left = 36 - 26 = 10 and the loop ends.
            left -= n - rest.getCount();
            if (!rest.isEmpty()) break; // Storage is full
        }
        return left;
    }

    // ======================================================== orders & arrival

    static Component buy(ServerPlayer p, VillageManager seller, int id, int lots, String to) {
        // Gate order: market on, shop open, player at the stall, not hostile or blocked, a member
        // if required, listing live. Only then is the cost worked out and anything taken.
        if (!on()) return err("The market is switched off.");
        Data d = data(p.server);
        Shop s = d.shop(seller.getVillageId());
        if (!isOpen(seller)) return err(name(seller) + "'s shop is closed.");
        if (!atStall(p, seller))
            return err("Order at " + name(seller) + "'s Merchant Stall, or beside its Tradesman.");
        // A null rank (unclaimed village or claim failure) is not hostile, so only an explicit
        // HOSTILE rank or the block list refuses here.
        ClaimRank r = rank(seller, p.getUUID());
        if (r == ClaimRank.HOSTILE || s.blocked.contains(p.getUUID()))
            return err(name(seller) + " won't trade with you.");
        if (s.membersOnly && !member(seller, p.getUUID()))
            return err(name(seller) + " only sells to its own people.");
        Listing l = find(s, id);
        // Paused listings can't be bought even by id.
        if (l == null || l.paused) return err("That isn't for sale.");
        // Lots outside 1..64 are clamped rather than refused.
        lots = Math.max(1, Math.min(64, lots));
        if (l.lot <= 0 || l.price < 0) return err("That isn't for sale.");
        // Long multiplication keeps lot times lots from overflowing; the reply counts whole lots
        // still available.
        if ((long) l.lot * lots > l.count)
            return err("There " + (l.count / l.lot == 1 ? "is" : "are") + " only " + (l.count / l.lot) + " lots left.");

        // Destinations are the player's own villages minus the seller, and then only those with a
        // stall, found now or remembered.
        List<VillageManager> homes = homes(p);
        homes.removeIf(h -> h.getVillageId().equals(seller.getVillageId()));
        if (homes.isEmpty())
            return err("You need a village of your own (owner, officer or friend) for the goods to go to.");
        // Deliveries land at the receiving village's Merchant Stall.
        homes.removeIf(h -> !hasStall(h));
        if (homes.isEmpty())
            return err("Your village needs a Merchant Stall to receive market deliveries.");

        VillageManager dest = null;
        // Matches a name exactly ignoring case, or a prefix of the village UUID; with several
        // matches the last one wins.
        if (to != null && !to.isBlank()) {
            for (VillageManager h : homes)
                if (name(h).equalsIgnoreCase(to) || h.getVillageId().toString().startsWith(to.toLowerCase(Locale.ROOT)))
                    dest = h;
        } else if (homes.size() == 1) dest = homes.get(0);
        // Several homes with no name given, or a name that matched none, both end with the list of
        // choices.
        if (dest == null) {
            StringBuilder sb = new StringBuilder("Which village should it go to? Add its name: ");
            for (int i = 0; i < homes.size(); i++) sb.append(i == 0 ? "" : ", ").append(name(homes.get(i)));
            return err(sb.toString());
        }

        // Worked in long and refused above Integer.MAX_VALUE; 64 lots at 100000 is 6400000, well
        // inside.
        long cost = (long) l.price * lots;
        if (cost > Integer.MAX_VALUE) return err("That's more than anyone can pay at once.");
        int total = (int) cost;
        Inventory inv = p.getInventory();
        // Only emeralds bound to a village count; mined emeralds in the inventory are ignored for
        // both the check and the payment.
        int have = villageEmeralds(p);
        if (have < total)
            return err("That costs " + em(total) + "; you have " + have
                + " village ones (mined emeralds don't count).");

        // Slot by slot the bound emeralds are shrunk until the total is paid; since have >= total
        // was checked, left reaches 0. The emeralds are destroyed here, and paySeller produces new
        // ones for the seller.
        int left = total;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack e = inv.getItem(i);
            if (e.is(Items.EMERALD) && VillageTokenBinding.isBound(e)) {
                int k = Math.min(left, e.getCount());
                e.shrink(k);
                left -= k;
            }
        }
        inv.setChanged();

        // Goods leave the listing at once, so no second buyer can order the same items while this
        // order travels.
        int n = l.lot * lots;
        l.count -= n;
        Order o = new Order();
        o.id = d.nextId++;
        o.seller = seller.getVillageId();
        o.buyer = dest.getVillageId();
        o.player = p.getUUID();
        o.sellerName = name(seller);
        o.buyerName = name(dest);
        o.playerName = p.getName().getString();
        o.paid = total;
        o.lots = lots;
        o.orderedDay = today(p.server);
        // The day count comes from the distance between the two villages' bells, or dimension, not
        // from where the buyer stands.
        o.arriveDay = o.orderedDay + days(seller, dest);
        // Splits the n items into stacks of at most max stack size: n = 100 with stack size 64
        // gives 64 and 36.
        for (int k, toSplit = n; toSplit > 0; toSplit -= k) {
            k = Math.min(toSplit, l.item.getMaxStackSize());
            o.goods.add(l.item.copyWithCount(k));
        }
        d.orders.add(o);
        // Below one lot: an empty listing is removed; one with a remainder short of a lot stays
        // unpaused until restocked.
        if (l.count < l.lot) { l.paused = l.count <= 0; if (l.count <= 0) s.listings.remove(l); }

        // The fee is taken from the whole price; only the rest is paid out.
        int fee = fee(total);
        int earned = total - fee;
        String where = paySeller(seller, earned);
        String what = n + " " + label(l.item);
        d.setDirty();

        // SOLD lines are never merged by ledger(), while the buyer's BOUGHT line below merges with
        // an identical one earlier the same day.
        d.ledger(seller.getVillageId(), stamp(p.server) + " SOLD " + what + " to " + o.playerName
            + " (" + o.buyerName + ") for " + total + ", fee " + fee + ", paid " + earned
            + " into " + where);
        // arriveDay + 1 because day numbers start at 0 internally and at 1 in text, as in stamp().
        d.ledger(dest.getVillageId(), stamp(p.server) + " BOUGHT " + what + " from " + o.sellerName
            + " for " + total + " (" + o.playerName + "), arrives day " + (o.arriveDay + 1));
        net.zentetra.additions.api.PlayerStatEvent.post(p.server, p.getUUID(), "market.bought", n);
        // The sold stat goes to the seller village's owner, not to whoever listed the goods.
        VillageClaim sellerClaim = seller.claim();
        if (sellerClaim != null && sellerClaim.hasOwner())
            net.zentetra.additions.api.PlayerStatEvent.post(p.server, sellerClaim.ownerId(), "market.sold", n);
        Log.info("Village market: " + o.playerName + " bought " + what + " from " + o.sellerName
            + " for " + total + " emeralds (fee " + fee + "), to " + o.buyerName
            + ", arriving day " + o.arriveDay);

        // Only the seller's owner and officers hear of the sale.
        for (UUID u : people(seller, false)) notify(p.server, u,
            BriefLine.of("[" + o.sellerName + "] Sold " + what + " for " + em(total), ChatFormatting.GREEN,
                o.playerName + " (" + o.buyerName + ") bought " + what + " for " + em(total) + ".",
                earned + " paid into " + where + " (fee " + fee + ").",
                "Delivery arrives day " + (o.arriveDay + 1) + "."));
        // Whole days between ordering and arrival, shown in the buyer's reply.
        int dd = (int) (o.arriveDay - o.orderedDay);
        return BriefLine.of("Ordered " + what + " for " + em(total)
                + ", arriving in " + dd + " day" + (dd == 1 ? "" : "s"), ChatFormatting.GREEN,
            "It arrives at " + o.buyerName + "'s Merchant Stall in " + dd + " day" + (dd == 1 ? "" : "s")
                + " (day " + (o.arriveDay + 1) + "), around " + hour() + ".",
            "Sold by " + o.sellerName + ".");
    }

    /**
     * Counts only emeralds that carry a village binding; the same test decides which ones buy and
     * postWant take.
     */
    static int villageEmeralds(ServerPlayer p) {
        Inventory inv = p.getInventory();
        int have = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack e = inv.getItem(i);
            if (e.is(Items.EMERALD) && VillageTokenBinding.isBound(e)) have += e.getCount();
        }
        return have;
    }

    /** Pay the take as village emeralds: first into the stall's barrel,
     then into village Storage, and what still doesn't fit is dropped at
     the counter. Returns a human account of where it went. */
    static String paySeller(VillageManager seller, int emeralds) {
        // With nothing to pay, no emeralds are produced and the account says so.
        if (emeralds <= 0) return "nowhere (all fee)";
        ServerLevel level = seller.getLevel();
        // produce makes fresh emeralds owned by the seller village; em then shrinks as it is
        // placed.
        ItemStack em = VillageItemOwnership.produce(new ItemStack(Items.EMERALD, emeralds), seller);
        MerchantStallBuilding st = stall(seller);
        if (st != null) {
            // Only barrels among the stall's nearby containers receive payment; other containers
            // are skipped.
            for (BlockPos pos : containers(level, st)) {
                if (!level.getBlockState(pos).is(Blocks.BARREL)) continue;
                if (level.getBlockEntity(pos) instanceof Container c) {
                    em = insert(c, em);
                    if (em.isEmpty()) return "the stall's barrel";
                }
            }
        }
        // What the barrels couldn't take goes to Storage up to 64 at a time.
        while (!em.isEmpty()) {
            int k = Math.min(64, em.getCount()); // one stack at a time
            ItemStack part = em.split(k);
            ItemStack rest = VillageStock.putAsIs(level, seller, part);
            if (!rest.isEmpty()) {
                // Storage is full: drop everything still unpaid at the
                // counter rather than lose it.
                BlockPos at = st != null ? stallSpot(st) : seller.getBellPos();
                if (at != null) {
                    // The refused part of this chunk, and then everything not yet tried, is
                    // dropped one block above the chosen position's centre.
                    Containers.dropItemStack(level, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, rest);
                    if (!em.isEmpty()) Containers.dropItemStack(level, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, em);
                }
                return "the stall (Storage was full; dropped by the counter)";
            }
        }
        // The account tells whether the barrel overflowed or the village had no stall.
        return st != null ? "Storage (the stall's barrel was full)" : "Storage";
    }

    /** Loaded container blocks in and around a building's room. */
    static List<BlockPos> containers(ServerLevel level, Building b) {
        // Scans the room box widened by one block on X and Z (not Y), so containers built into the
        // walls count; only loaded positions are checked.
        List<BlockPos> out = new ArrayList<>();
        net.minecraft.world.phys.AABB room = b.roomBox().inflate(1.0, 0, 1.0);
        // Floor of the minimum and ceil of the maximum minus one give the blocks the box covers: a
        // box from 10.0 to 15.0 gives blocks 10 to 14.
        for (BlockPos p : BlockPos.betweenClosed(
            (int) Math.floor(room.minX), (int) Math.floor(room.minY), (int) Math.floor(room.minZ),
            (int) Math.ceil(room.maxX) - 1, (int) Math.ceil(room.maxY) - 1, (int) Math.ceil(room.maxZ) - 1))
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof Container) out.add(p.immutable());
        return out;
    }

    /**
     * Works on a copy, so the caller's stack is untouched; returns what didn't fit, empty when
     * everything went in.
     */
    static ItemStack insert(Container c, ItemStack s) {
        ItemStack rest = s.copy();
        // First pass tops up partial stacks of the same item and components, so the barrel fills
        // existing stacks before using empty slots.
        for (int j = 0; j < c.getContainerSize() && !rest.isEmpty(); j++) {
            ItemStack in = c.getItem(j);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)
                && in.getCount() < in.getMaxStackSize()) {
                int k = Math.min(rest.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(k);
                rest.shrink(k);
            }
        }
        // Second pass puts what remains into empty slots, at most a stack per slot.
        for (int j = 0; j < c.getContainerSize() && !rest.isEmpty(); j++)
            if (c.getItem(j).isEmpty()) {
                int k = Math.min(rest.getCount(), rest.getMaxStackSize());
                c.setItem(j, rest.split(k));
            }
        c.setChanged();
        return rest;
    }

    // --------------------------------------------------- wanted orders

    static boolean wantsOn() {
        // Wanted orders need the whole market on as well as their own switch.
        return on() && Config.on(Config.MARKET_WANTED_ON);
    }

    /** Open orders a village may hold at once: grows like listing slots,
     with its own base and cap. */
    static int wantsAllowed(VillageManager mgr) {
        // Grows like listing slots with its own base and cap: from 10, every 5, base 2, max 5
        // gives a 27-villager village min(5, 2 + 3) = 5 orders.
        int villagers = mgr.getVillagers().size();
        int extra = Math.max(0, villagers - Config.MARKET_LISTINGS_FROM.get()) / Config.MARKET_LISTINGS_EVERY.get();
        return Math.min(Config.MARKET_WANTED_MAX.get(), Config.MARKET_WANTED_BASE.get() + extra);
    }

    /**
     * Closed wants waiting on a refund don't take up a slot.
     */
    static int wantsOpen(Data d, UUID village) {
        int n = 0;
        for (Want w : d.wants) if (!w.closed && village.equals(w.village)) n++;
        return n;
    }

    static Want findWant(Data d, int id) {
        for (Want w : d.wants) if (w.id == id) return w;
        return null;
    }

    /** The enchantment a want means, resolved from the server's registry -
     or null when the id no longer resolves. */
    static net.minecraft.core.Holder<Enchantment> enchantment(MinecraftServer server, String id) {
        // Null, empty or unparseable ids give null without touching the registry.
        ResourceLocation rl = id == null || id.isEmpty() ? null : ResourceLocation.tryParse(id);
        if (rl == null) return null;
        return server.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
            .getHolder(rl).orElse(null);
    }

    /** The wanted item carrying the enchantment it must have. */
    static ItemStack wantSample(MinecraftServer server, Want w) {
        // Enchants only when the id resolves and a level is set, so an order whose enchantment no
        // longer exists samples as the bare item.
        ItemStack s = w.item.copyWithCount(1);
        net.minecraft.core.Holder<Enchantment> h = enchantment(server, w.ench);
        if (h != null && w.level > 0 && !s.isEmpty()) s.enchant(h, w.level);
        return s;
    }

    /** Minimum-level hint for the ask line ("or better" where it applies). */
    static String asks(MinecraftServer server, Want w) {
        // Empty when no enchantment is asked or it no longer resolves; otherwise a line like
        // "Sharpness III or better", with "or better" only below the maximum level.
        net.minecraft.core.Holder<Enchantment> h = enchantment(server, w.ench);
        if (h == null) return "";
        return Enchantment.getFullname(h, w.level).getString()
            + (w.level < h.value().getMaxLevel() ? " or better" : "");
    }

    static String wantName(MinecraftServer server, Want w) {
        // A want whose item failed to load still needs a name for the notices that end it.
        if (w.item.isEmpty()) return "something that no longer exists";
        String a = asks(server, w);
        return w.item.getHoverName().getString() + (a.isEmpty() ? "" : " (" + a + ")");
    }

    /** Validation for posting a want: resolve the item and enchantment,
     check the level and that the item can carry it, and that it has a
     market value. Returns null on success with {@code out[0]} = the
     sample stack, or the error text. {@code ench} may be empty (no
     enchantment required). */
    static String checkWant(MinecraftServer server, String itemId, String ench, int level, ItemStack[] out) {
        ResourceLocation rl = itemId == null ? null : ResourceLocation.tryParse(itemId);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return "There's no such item.";
        // An id that resolves to an empty stack is refused on the next line.
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(rl));
        if (s.isEmpty()) return "There's no such item.";
        if (isToken(s)) return "Profession and building tokens can't be traded.";
        if (ench != null && !ench.isEmpty()) {
            net.minecraft.core.Holder<Enchantment> h = enchantment(server, ench);
            if (h == null) return "There's no such enchantment.";
            int top = h.value().getMaxLevel();
            if (level < 1 || level > top)
                return Enchantment.getFullname(h, 1).getString() + " goes from level 1 to " + top + ".";
            // Enchanted books may hold any enchantment; other items must be able to carry it.
            if (!s.is(Items.ENCHANTED_BOOK) && !h.value().canEnchant(s))
                return s.getHoverName().getString() + " can't have " + h.value().description().getString() + ".";
            // The sample carries the enchantment, so value and band price the order as an
            // enchanted item.
            s.enchant(h, level);
        } else if (s.is(Items.ENCHANTED_BOOK)) {
            // An enchanted book must name the enchantment it holds.
            return "Pick the enchantment the book must hold.";
        }
        // An item with no value can't be priced, so it can't be ordered either.
        if (value(s) <= 0.0) return s.getHoverName().getString() + " can't be traded on the market.";
        out[0] = s;
        return null;
    }

    /** Does one item satisfy an order? Same item, undamaged, listable and
     priced. With no enchantment asked it must carry none; otherwise the
     asked one at the asked level or better, and no curse besides. Other
     enchantments ride along. */
    static boolean fits(Want w, ItemStack one) {
        // Same item, and any damage disqualifies, even when used goods may be listed.
        if (w.item.isEmpty() || !one.is(w.item.getItem()) || one.isDamaged()) return false;
        // The offered item must pass the same listing rules as shop goods and have a value.
        if (whyNotListable(one) != null || value(one) <= 0.0) return false;
        ItemEnchantments have = enchantments(one);
        // No enchantment asked means the item must carry none at all.
        if (w.ench.isEmpty()) return have.isEmpty();
        boolean found = false;
        for (var e : have.entrySet()) {
            // Enchantments are compared by registry id string, the same form postWant stores.
            String id = e.getKey().unwrapKey().map(k -> k.location().toString()).orElse("");
            if (id.equals(w.ench)) {
                if (e.getIntValue() < w.level) return false; // too weak
                found = true;
            } else if (e.getKey().is(net.minecraft.tags.EnchantmentTags.CURSE)) {
                return false; // an unasked curse disqualifies
            }
        }
        // Example for Sharpness at level 3: Sharpness IV plus Unbreaking II fits; Sharpness II
        // fails; Sharpness V with a curse fails; only Unbreaking fails, since nothing was found.
        return found;
    }

    /** The held stacks that satisfy an order. */
    static List<ItemStack> fitting(Want w, List<ItemStack> own) {
        // Each stack is tested through a one-item copy, so its count doesn't matter, and the
        // original stacks are returned.
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : own) if (fits(w, s.copyWithCount(1))) out.add(s);
        return out;
    }

    /**
     * Merges s into list stacks of the same kind first, then appends max-size splits; s is used up
     * and left empty.
     */
    static void addStack(List<ItemStack> list, ItemStack s) {
        if (s.isEmpty()) return;
        for (ItemStack in : list) {
            if (s.isEmpty()) break;
            if (ItemStack.isSameItemSameComponents(in, s) && in.getCount() < in.getMaxStackSize()) {
                int k = Math.min(s.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(k);
                s.shrink(k);
            }
        }
        while (!s.isEmpty()) list.add(s.split(Math.min(s.getCount(), s.getMaxStackSize())));
    }

    /** A leader posts an order for an item, setting the full price aside
     from their village emeralds. */
    static Component postWant(ServerPlayer p, VillageManager mgr, String itemId,
                              String ench, int level, int lot, int lots, int price) {
        if (!wantsOn()) return err("Wanted orders are switched off.");
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can post an order.");
        // No stall, nowhere for deliveries to land; a remembered stall counts.
        if (!hasStall(mgr)) return err(name(mgr) + " needs a Merchant Stall to receive what it orders.");
        // checkWant returns its sample through out[0] and an error text as the result.
        ItemStack[] out = new ItemStack[1];
        String why = checkWant(p.server, itemId, ench, level, out);
        if (why != null) return err(why);
        ItemStack sample = out[0];
        if (lot < 1 || lot > sample.getMaxStackSize())
            return err("A lot is 1 to " + sample.getMaxStackSize() + ".");
        // At most 4096 items in total; the long product avoids overflow for large lot counts.
        if (lots < 1 || (long) lot * lots > 64L * 64)
            return err("Order at least one lot, and no more than 64 stacks at once.");
        // The band is worked on the enchanted sample, so an enchantment raises the legal price.
        int[] b = band(sample, lot);
        if (b[0] == 0)
            return err(lot + " " + sample.getHoverName().getString() + " is worth too little for a lot: make the lot bigger.");
        if (price < b[0] || price > b[1])
            return err("A lot of " + lot + " " + sample.getHoverName().getString() + " can be " + b[0] + " to " + b[1] + " emeralds.");

        Data d = data(p.server);
        // Counts only open wants of this village against its allowance.
        if (wantsOpen(d, mgr.getVillageId()) >= wantsAllowed(mgr))
            return err(name(mgr) + " can have " + wantsAllowed(mgr) + " orders open (more once it has over "
                + Config.MARKET_LISTINGS_FROM.get() + " villagers).");

        // Escrow is capped at a million emeralds, so the int cast below is within range.
        long cost = (long) price * lots;
        if (cost > 1_000_000L) return err("That's more than anyone can set aside at once.");
        int total = (int) cost;
        int have = villageEmeralds(p);
        if (have < total)
            return err("That sets aside " + em(total) + "; you have " + have
                + " village ones (mined emeralds don't count).");

        // Set the emeralds aside: they leave the player now and go back to
        // the village when the order is cancelled or ends.
        Inventory inv = p.getInventory();
        // split removes emeralds from the player's slot and addStack merges them into escrow, so
        // escrow holds stacks that are as full as possible.
        List<ItemStack> escrow = new ArrayList<>();
        int left = total;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack e = inv.getItem(i);
            if (e.is(Items.EMERALD) && VillageTokenBinding.isBound(e)) {
                int k = Math.min(left, e.getCount());
                addStack(escrow, e.split(k));
                left -= k;
            }
        }
        inv.setChanged();
        if (left > 0) { // cannot happen (have >= total), but never eat emeralds
            // Whatever inv.add couldn't fit is dropped at the player, so no emerald is lost on the
            // way back.
            for (ItemStack e : escrow) { inv.add(e); if (!e.isEmpty()) p.drop(e, false); }
            return err("Couldn't set the emeralds aside; nothing was taken.");
        }

        Want w = new Want();
        w.id = d.nextId++;
        w.village = mgr.getVillageId();
        w.player = p.getUUID();
        w.villageName = name(mgr);
        w.playerName = p.getName().getString();
        // Stored as the bare item; the enchantment lives in ench and level and is rebuilt by
        // wantSample.
        w.item = new ItemStack(sample.getItem());
        w.ench = ench == null ? "" : ench;
        // Keeps level at 0 whenever no enchantment is asked, which fits and asks rely on.
        w.level = w.ench.isEmpty() ? 0 : level;
        w.lot = lot;
        w.price = price;
        w.lots = lots;
        w.postedDay = today(p.server);
        // The order runs for MARKET_WANTED_DAYS whole days; fill refuses from endDay on and
        // wantsTick ends it then.
        w.endDay = w.postedDay + Config.MARKET_WANTED_DAYS.get();
        w.escrow.addAll(escrow);
        d.wants.add(w);
        d.setDirty();
        // Total items wanted, then the name with its enchantment hint.
        String what = (lots * lot) + " " + wantName(p.server, w);
        d.ledger(mgr.getVillageId(), stamp(p.server) + " " + w.playerName
            + " posted a Wanted order for " + what + " (" + lot + " for " + price + "), " + total + " set aside");
        Log.info("Village market: " + w.playerName + " posted Wanted order " + w.id + " for "
            + w.villageName + ": " + what + ", " + lot + " for " + price + ", " + total + " emeralds set aside");
        int dd = Config.MARKET_WANTED_DAYS.get();
        return ok("Wanted: " + what + ", " + em(price) + " a lot of " + lot + ". " + em(total)
            + " set aside; open for " + dd + " day" + (dd == 1 ? "" : "s") + ".");
    }

    static Component cancelWant(ServerPlayer p, VillageManager mgr, int id) {
        if (!leader(mgr, p.getUUID())) return err("Only the village's owner or an officer can do that.");
        Data d = data(p.server);
        Want w = findWant(d, id);
        // Only open orders of this village can be cancelled; closed ones waiting on a refund are
        // not found here.
        if (w == null || w.closed || !mgr.getVillageId().equals(w.village))
            return err("No order " + id + " here.");
        // Read before endWant empties the escrow, so the reply can say how much went back.
        int back = w.held();
        String what = wantName(p.server, w);
        // The canceller is skipped in the notices because the reply already tells them.
        String where = endWant(p.server, d, w, p.getName().getString() + " cancelled it", p.getUUID());
        return ok("Order for " + what + " cancelled. "
            + (back <= 0 ? "Nothing was left set aside."
                : where != null ? em(back) + " went back into " + where + "."
                : em(back) + " will be back at the Merchant Stall shortly."));
    }

    /** Close an order now: return what remains of its escrow and tell the
     poster and the village's owner and officers why (except {@code skip}).
     Returns where the money went, or null when it is still parked. */
    static String endWant(MinecraftServer server, Data d, Want w, String why, UUID skip) {
        // Amount and name are read before the order is closed and its escrow moved.
        int back = w.held();
        String what = wantName(server, w);
        // Closed first: the refund may still be pending, and a closed order
        // can't be filled again.
        w.closed = true;
        w.lots = 0;
        // refund may move only part of the escrow; what it couldn't place stays in escrow.
        String where = refund(server, d, w);
        // Removed only once fully refunded; otherwise it stays closed so wantsTick can retry.
        if (w.escrow.isEmpty()) d.wants.remove(w);
        d.setDirty();
        String money = back <= 0 ? "Nothing was left set aside."
            : where != null ? em(back) + " went back into " + where + "."
            : em(back) + " will be back at the Merchant Stall shortly.";
        d.ledger(w.village, stamp(server) + " Wanted order for " + what + " ended (" + why + "). " + money);
        Log.info("Village market: Wanted order " + w.id + " of " + w.villageName + " for " + what
            + " ended (" + why + "); " + back + " emeralds " + (where != null ? "to " + where : "still to return"));
        MutableComponent line = BriefLine.of("[" + w.villageName + "] Wanted order ended: " + what, ChatFormatting.YELLOW,
            "Why: " + why + ".", money);
        // The told set keeps anyone from getting the notice twice: the poster first, then the
        // village's owner and officers.
        Set<UUID> told = new HashSet<>();
        if (skip != null) told.add(skip);
        if (w.player != null && told.add(w.player)) notify(server, w.player, line);
        VillageManager mgr = village(server, w.village);
        if (mgr != null) for (UUID u : people(mgr, false)) if (told.add(u)) notify(server, u, line);
        return where;
    }

    /** Pull an order's escrow back to the buyer: the stall's barrel first,
     then village Storage, then a labelled crate beside the stall; what
     still can't be placed stays with the order. A vanished village
     refunds to the poster's inventory when they are online. Returns
     where it went, or null when some is still waiting. */
    static String refund(MinecraftServer server, Data d, Want w) {
        // Nothing held: there is nothing to move, and the stall is named as where it went.
        if (w.escrow.isEmpty()) return "the Merchant Stall";
        VillageManager mgr = village(server, w.village);
        // The village is gone: the only place left is the poster's inventory, while they are
        // online.
        if (mgr == null) {
            ServerPlayer pl = w.player == null ? null : server.getPlayerList().getPlayer(w.player);
            // Null tells callers some emeralds are still waiting; wantsTick tries again later.
            if (pl == null) return null; // poster offline: wait for them
            List<ItemStack> give = new ArrayList<>(w.escrow);
            // Escrow is cleared before giving, so the same emeralds can't be refunded twice.
            w.escrow.clear();
            d.setDirty();
            for (ItemStack e : give) {
                pl.getInventory().add(e);
                if (!e.isEmpty()) pl.drop(e, false); // never void money over a full inventory
            }
            return "your inventory (the village is gone)";
        }
        ServerLevel level = mgr.getLevel();
        // Load the chunks around the stall so its barrel can be found.
        BlockPos at = stallPos(mgr);
        // Loads the 3x3 chunks around the stall so its barrels and nearby Storage can be found and
        // written.
        if (at != null) for (int cx = -1; cx <= 1; cx++)
            for (int cz = -1; cz <= 1; cz++)
                try { level.getChunk((at.getX() >> 4) + cx, (at.getZ() >> 4) + cz); }
                catch (RuntimeException ignored) {}
        List<ItemStack> hold = new ArrayList<>(w.escrow);
        w.escrow.clear();
        d.setDirty();
        boolean barrel = false, storage = false;
        MerchantStallBuilding st = stall(mgr);
        List<ItemStack> rest = new ArrayList<>();
        // Each escrow stack tries the stall's barrels, then Storage; the two flags record which
        // took any, for the account returned.
        for (ItemStack e : hold) {
            ItemStack left = e;
            int before = left.getCount();
            try {
                if (st != null) for (BlockPos pos : containers(level, st)) {
                    if (left.isEmpty()) break;
                    if (level.getBlockState(pos).is(Blocks.BARREL)
                        && level.getBlockEntity(pos) instanceof Container c) left = insert(c, left);
                }
                if (left.getCount() < before) barrel = true;
                if (!left.isEmpty()) {
                    int mid = left.getCount();
                    left = VillageStock.putAsIs(level, mgr, left);
                    if (left.getCount() < mid) storage = true;
                }
            } catch (RuntimeException err) {
                // Whatever is left goes on below with the rest.
                Log.error("Village market: couldn't put a Wanted order's emeralds back in " + name(mgr)
                    + "; they stay with the order", err);
            }
            if (!left.isEmpty()) rest.add(left);
        }
        // Example: some went into barrels and some into Storage gives "the stall's barrel and
        // Storage".
        if (rest.isEmpty()) return barrel ? "the stall's barrel" + (storage ? " and Storage" : "") : "Storage";
        // No room anywhere: park it in a crate beside the stall, labelled.
        ItemStack note = new ItemStack(Items.PAPER);
        // A labelled note goes first into the crate so the village can tell a refund crate from a
        // delivery.
        note.set(DataComponents.CUSTOM_NAME, Component.literal("Market Refund").withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        int n = 0;
        for (ItemStack e : rest) n += e.getCount();
        note.set(DataComponents.LORE, new ItemLore(List.of(
            line("To: " + name(mgr) + ", day " + (today(server) + 1), ChatFormatting.GRAY),
            line(em(n) + " set aside for a Wanted order that ended", ChatFormatting.WHITE))));
        List<ItemStack> load = new ArrayList<>();
        load.add(note);
        load.addAll(rest);
        List<ItemStack> over = new ArrayList<>();
        // placeCrates fills barrels in order, note first; stacks that found no barrel come back in
        // over.
        placeCrates(level, mgr, load, over);
        // Only emeralds are owed back; an unplaced note is dropped.
        over.removeIf(x -> !x.is(Items.EMERALD));
        w.escrow.addAll(over); // the unparked part is still owed
        return over.isEmpty() ? "a crate beside the Merchant Stall" : null;
    }

    /** Spend {@code n} emeralds out of an order's escrow. */
    static void spendEscrow(Want w, int n) {
        // Takes from the first stacks first and drops emptied ones; if n is more than is held, the
        // loop stops when escrow runs out.
        Iterator<ItemStack> it = w.escrow.iterator();
        while (it.hasNext() && n > 0) {
            ItemStack e = it.next();
            int k = Math.min(n, e.getCount());
            e.shrink(k);
            n -= k;
            if (e.isEmpty()) it.remove();
        }
    }

    /** A seller fills {@code lots} lots of an open order from their own
     village Storage: the goods ship like a bought order and are paid from
     the order's escrow. Partial fills are normal; the order stays open. */
    static Component fill(ServerPlayer p, VillageManager seller, int id, int lots) {
        if (!wantsOn()) return err("Wanted orders are switched off.");
        if (!leader(seller, p.getUUID()))
            return err("Only the village's owner or an officer can fill orders from its Storage.");
        {
            // The filling village needs a stall and a possible Tradesman, the same test as opening
            // a shop.
            String why = whyNoShop(seller);
            if (why != null) return err(name(seller) + " can't trade: " + why + ".");
        }
        Data d = data(p.server);
        Want w = findWant(d, id);
        // An order counts as gone from the start of endDay, the same day wantsTick ends it.
        if (w == null || w.closed || w.lots <= 0 || w.lot <= 0 || w.price <= 0 || today(p.server) >= w.endDay)
            return err("That order is gone.");
        if (w.village.equals(seller.getVillageId()))
            return err("That's " + name(seller) + "'s own order.");
        VillageManager buyer = village(p.server, w.village);
        if (buyer == null) return err(w.villageName + " no longer exists.");
        if (!hasStall(buyer))
            return err(w.villageName + " has no Merchant Stall to receive it right now.");
        // Reads the buyer's block list through the raw map, so no shop is created for the buyer.
        Shop theirs = d.shops.get(w.village);
        if (rank(buyer, p.getUUID()) == ClaimRank.HOSTILE
            || (theirs != null && theirs.blocked.contains(p.getUUID())))
            return err(w.villageName + " won't trade with you.");

        ServerLevel level = seller.getLevel();
        // Candidates are the seller's own Storage stacks that satisfy fits; they can be several
        // kinds, such as differently enchanted copies of one tool.
        List<ItemStack> kinds = fitting(w, VillageStock.ownStacks(level, seller));
        int have = 0;
        for (ItemStack k : kinds) have += k.getCount();
        int lotSize = w.lot;
        // Example for the clamp below: asked 5 lots, 3 still wanted, 10 fitting items with lot 4
        // gives max(1, min(5, min(64, min(3, 10 / 4)))) = 2 lots.
        if (have < lotSize)
            return err("Storage has " + have + " of the village's own that would do; a lot is "
                + lotSize + ".");
        // No more than the order still wants, the stock covers, or 64 lots.
        lots = Math.max(1, Math.min(lots, Math.min(64, Math.min(w.lots, have / lotSize))));
        // The escrow must cover the lots about to be paid; if not, nothing is taken and the
        // mismatch is logged.
        if (w.held() < (long) lots * w.price) {
            // The escrow should always cover the lots still wanted.
            Log.problem("Village market: Wanted order " + w.id + " holds " + w.held()
                + " emeralds but " + lots + " lots cost " + ((long) lots * w.price) + "; not filled");
            return err("That order's emeralds aren't all there; tell an operator.");
        }

        int need = lots * lotSize;
        int took = 0;
        List<ItemStack> got = new ArrayList<>();
        // Takes kind by kind until the need is met, normalising each part with marketKind as it
        // joins the goods.
        for (ItemStack kind : kinds) {
            if (took >= need) break;
            for (ItemStack part : VillageStock.takeOwnLike(level, seller, kind, need - took)) {
                took += part.getCount();
                addStack(got, VillageStamps.marketKind(part));
            }
        }
        // Only whole lots are settled. Example: need 8, lot 4, took 7 gives done 1 and over 3, and
        // those 3 go back to Storage.
        int done = took / lotSize; // settle whole lots only
        int over = took - done * lotSize;
        // Return the partial remainder to Storage.
        for (int i = got.size() - 1; i >= 0 && over > 0; i--) {
            // The surplus is returned from the end of the goods list; what Storage refuses is
            // dropped at the filler's position.
            ItemStack g = got.get(i);
            int k = Math.min(over, g.getCount());
            ItemStack rest = VillageStock.put(level, seller, g.split(k));
            over -= k;
            if (!rest.isEmpty()) Containers.dropItemStack(level, p.getX(), p.getY(), p.getZ(), rest);
        }
        got.removeIf(ItemStack::isEmpty);
        // Under a whole lot after taking means Storage gave too little; nothing is paid and no
        // order is made.
        if (done <= 0) return err("Couldn't take them from Storage (are its chests loaded?).");

        // Payment is per whole lot at the want's price, spent from escrow, not from the filler.
        int pay = done * w.price;
        int n = done * lotSize;
        spendEscrow(w, pay); // the buyer's set-aside pays for this fill
        w.lots -= done;
        Order o = new Order();
        o.id = d.nextId++;
        o.seller = seller.getVillageId();
        o.buyer = w.village;
        // The order belongs to whoever posted the want, not to the filler.
        o.player = w.player;
        o.sellerName = name(seller);
        o.buyerName = name(buyer);
        o.playerName = w.playerName;
        o.paid = pay;
        o.lots = done;
        o.orderedDay = today(p.server);
        o.arriveDay = o.orderedDay + days(seller, buyer);
        // The goods are the stacks taken from Storage, so mixed kinds travel together in one
        // order.
        o.goods.addAll(got);
        d.orders.add(o);

        String what = n + " " + wantName(p.server, w);
        int stillWanted = w.lots;
        // Fully met: closed at once and whatever escrow is left goes back to the buyer.
        if (w.lots <= 0) {
            // Fully met: return whatever was left set aside.
            w.closed = true;
            w.lots = 0;
            // Whatever refund couldn't place stays in escrow, and the want then remains in the
            // list as closed so wantsTick retries.
            refund(p.server, d, w);
            if (w.escrow.isEmpty()) d.wants.remove(w);
        }
        d.setDirty();

        // The same fee rule as shop sales, worked on this fill's pay.
        int fee = fee(pay);
        int earned = pay - fee;
        String where = paySeller(seller, earned);
        String filler = p.getName().getString();
        // Two ledger lines: a SOLD for the filler's village and a BOUGHT for the poster's, the
        // latter able to merge with an identical line.
        d.ledger(seller.getVillageId(), stamp(p.server) + " SOLD " + what + " to " + o.buyerName
            + " (its Wanted order, filled by " + filler + ") for " + pay + ", fee " + fee
            + ", paid " + earned + " into " + where);
        d.ledger(w.village, stamp(p.server) + " BOUGHT " + what + " from " + o.sellerName
            + " for " + pay + " (Wanted order), arrives day " + (o.arriveDay + 1));
        Log.info("Village market: " + filler + " (" + o.sellerName + ") filled Wanted order " + w.id
            + " of " + o.buyerName + ": " + what + " for " + pay + " emeralds (fee " + fee
            + "), arriving day " + o.arriveDay + ", " + stillWanted + " lots still wanted");

        int dd = (int) (o.arriveDay - o.orderedDay);
        MutableComponent bought = BriefLine.of(
            "[" + o.buyerName + "] Wanted order filled: " + what + " for " + em(pay), ChatFormatting.GREEN,
            o.sellerName + " (" + filler + ") sold " + what + " for " + em(pay) + ", paid from what was set aside.",
            "It arrives at the Merchant Stall in " + dd + " day" + (dd == 1 ? "" : "s")
                + " (day " + (o.arriveDay + 1) + "), around " + hour() + ".",
            stillWanted > 0 ? stillWanted + (stillWanted == 1 ? " lot is" : " lots are") + " still wanted."
                : "The order is complete.");
        // The filler is marked as told first, since the return value is their reply.
        Set<UUID> told = new HashSet<>();
        told.add(p.getUUID());
        // The poster first, then the buyer village's people; the filler
        // gets the reply below.
        if (w.player != null && told.add(w.player)) notify(p.server, w.player, bought);
        // The buyer village's friends are told too, not only owner and officers.
        for (UUID u : people(buyer, true)) if (told.add(u)) notify(p.server, u, bought);
        MutableComponent sold = BriefLine.of("[" + o.sellerName + "] Sold " + what + " for " + em(pay), ChatFormatting.GREEN,
            filler + " filled " + o.buyerName + "'s Wanted order: " + what + " for " + em(pay) + ".",
            earned + " paid into " + where + " (fee " + fee + ").",
            "Delivery arrives day " + (o.arriveDay + 1) + ".");
        // Sellers hear as owner and officers, minus anyone already told above.
        for (UUID u : people(seller, false)) if (told.add(u)) notify(p.server, u, sold);

        return BriefLine.of("Sold " + what + " to " + o.buyerName + " for " + em(pay),
            ChatFormatting.GREEN,
            earned + " paid into " + where + " (fee " + fee + ").",
            "It reaches " + o.buyerName + " in " + dd + " day" + (dd == 1 ? "" : "s") + ".");
    }

    /** Upkeep for wanted orders: end the expired ones (or all, when Wanted
     orders are switched off) and retry parked refunds once a minute. */
    static void wantsTick(MinecraftServer server, Data d) {
        // Nothing to do when no wants exist, so an idle tick costs nothing.
        if (d.wants.isEmpty()) return;
        boolean off = !wantsOn();
        long day = today(server);
        // 1200 ticks is one minute at 20 ticks per second; tick runs this only on multiples of
        // 100, and 1200 is one, so the retry still happens.
        boolean retry = server.getTickCount() % 1200 == 0;
        // Iterates a copy because endWant and the last line remove wants from the live list.
        for (Want w : new ArrayList<>(d.wants)) {
            if (!w.closed) {
                // Switching Wanted orders off ends every open order on the next pass, refunding
                // its escrow.
                if (off) endWant(server, d, w, "Wanted orders were switched off", null);
                else if (day >= w.endDay) endWant(server, d, w, "nobody filled it in time", null);
            } else if (retry && !w.escrow.isEmpty()) {
                int back = w.held();
                String where = refund(server, d, w);
                if (where != null) {
                    // A retried refund that succeeded is recorded and the poster told; a
                    // still-parked one stays silent until it moves.
                    d.ledger(w.village, stamp(server) + " " + back
                        + " emeralds from an ended Wanted order are back in " + where);
                    if (w.player != null) notify(server, w.player,
                        "[" + w.villageName + "] " + em(back) + " from your ended Wanted order "
                            + (back == 1 ? "is" : "are") + " back in " + where + ".");
                }
            }
            // A closed want with empty escrow is dropped here whatever path emptied it.
            if (w.closed && w.escrow.isEmpty() && d.wants.remove(w)) d.setDirty();
        }
    }

    /** Anyone can see what the villages are asking for and fill it from
     their own village Storage via {@code /village market fill}. */
    static int wantedList(ServerPlayer p) {
        if (!wantsOn()) { p.sendSystemMessage(err("Wanted orders are switched off.")); return 0; }
        Data d = data(p.server);
        long day = today(p.server);
        p.sendSystemMessage(Component.literal("== Wanted by villages (fill one from your Storage: /village market fill <order> <lots>) ==")
            .withStyle(ChatFormatting.GOLD));
        int n = 0;
        for (Want w : d.wants) {
            if (w.closed || w.lots <= 0) continue;
            // At most 20 orders are shown; n counts only the open ones.
            if (n++ >= 20) break;
            // Days left never go below 0; 0 reads "ends today".
            long left = Math.max(0, w.endDay - day);
            p.sendSystemMessage(Component.literal("#" + w.id + "  " + w.villageName + " wants "
                + w.lots + (w.lots == 1 ? " lot" : " lots") + " of " + (w.lot + " x " + wantName(p.server, w))
                + ", pays " + em(w.price) + " a lot  ("
                + (left == 0 ? "ends today" : left + " day" + (left == 1 ? "" : "s") + " left") + ")")
                .withStyle(ChatFormatting.WHITE));
        }
        if (n == 0) p.sendSystemMessage(Component.literal("Nobody is asking for anything right now.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    // ================================================================== tick

    public static void tick(MinecraftServer server) {
        // Everything below runs every 100 server ticks, five seconds at 20 ticks per second.
        if (server.getTickCount() % 100 != 0) return;
        // The price list is refreshed before any valuation in this pass.
        MarketPriceList.refresh();
        Data d = data(server);
        // With the market off, orders are delivered at once and listings returned; wants wind down
        // in wantsTick, since wantsOn is then false too.
        if (!on()) { settle(server, d); wantsTick(server, d); return; }
        // A village-wide sweep every 600 ticks, 30 seconds.
        if (server.getTickCount() % 600 == 0) { // every 30s
            for (VillageManager m : VillageManagerRegistry.get(server).all()) {
                try {
                    // Only villages with a loaded Tradesman are synced, through isOpen's
                    // write-back of the switch.
                    if (!tradesmen(m).isEmpty()) isOpen(m); // sync the shop with the switch
                    // Refreshes or clears the remembered stall, so deliveries and refunds can find
                    // it later.
                    stallPos(m); // remember where the stall is
                } catch (RuntimeException ignored) {}
            }
        }
        wantsTick(server, d);
        if (d.orders.isEmpty()) return;
        long day = today(server);
        // Orders due today arrive from MARKET_ARRIVE_HOUR on (day time 0 is 6 am).
        long tod = server.overworld().getDayTime() % 24000L;
        // Example: arrive hour 9 gives (9 - 6) x 1000 = 3000 ticks into the day; hour 3 gives
        // floorMod(-3000, 24000) = 21000, late in the same day.
        long arriveTod = Math.floorMod((Config.MARKET_ARRIVE_HOUR.get() - 6) * 1000L, 24000L);
        // Insertion order keeps buyers in the order their first due order appears.
        Map<UUID, List<Order>> due = new LinkedHashMap<>();
        for (Order o : d.orders) {
            // Orders from an earlier day are due at any time of day; today's wait for the arrival
            // hour.
            if (o.arriveDay > day || (o.arriveDay == day && tod < arriveTod)) continue;
            due.computeIfAbsent(o.buyer, k -> new ArrayList<>()).add(o);
        }
        // Each buyer is delivered as one batch with one docket; a false return leaves its orders
        // due for the next pass.
        for (Map.Entry<UUID, List<Order>> e : due.entrySet())
            deliver(server, d, e.getKey(), e.getValue(), false);
    }

    /** Deliver a batch of arrived orders to their village with a docket:
     by caravan when one can start (unless {@code anyway}), else in crates
     beside the stall. Orders for a vanished village go back to their
     sellers. Returns false when nothing could be placed yet. */
    static boolean deliver(MinecraftServer server, Data d, UUID buyerId, List<Order> orders, boolean anyway) {
        // The buyer village's manager decides which path: gone villages take the return branch
        // below.
        VillageManager buyer = village(server, buyerId);
        if (buyer == null) {
            // Goods go back into the seller's Storage; what Storage refuses stays on the order for
            // a later pass. The order is removed once all went back, or when the seller is gone
            // too; the seller's ledger records the return.
            for (Order o : orders) {
                VillageManager seller = village(server, o.seller);
                if (seller != null) {
                    o.goods.replaceAll(g -> VillageStock.put(seller.getLevel(), seller, g));
                    o.goods.removeIf(ItemStack::isEmpty);
                    if (!o.goods.isEmpty()) continue;
                }
                d.ledger(o.seller, stamp(server) + " RETURNED order " + o.id + ": "
                    + o.buyerName + " no longer exists");
                d.orders.remove(o);
            }
            d.setDirty();
            return true;
        }
        ServerLevel level = buyer.getLevel();
        // A free spot must exist first; with none, the orders stay due and the next pass tries
        // again.
        BlockPos spot = crateSpot(level, buyer);
        if (spot == null) return false;

        List<ItemStack> load = new ArrayList<>();
        // The docket goes first so it lands in the first slot of the first crate.
        load.add(docket(server, buyer, orders));
        // Goods are copied and made owned by the buyer village; the orders' own stacks are left
        // unchanged.
        for (Order o : orders) for (ItemStack g : o.goods)
            load.add(VillageItemOwnership.produce(g.copy(), buyer)); // owned by the buyer village
        // anyway skips the caravan and forces crates; settle uses it when the market is off.
        boolean caravan = !anyway && MarketCaravan.start(server, buyer, orders, load, spot);
        List<BlockPos> crates = new ArrayList<>();
        if (!caravan) {
            List<ItemStack> left = new ArrayList<>();
            crates = placeCrates(level, buyer, load, left);
            if (crates.isEmpty()) return false;
            if (!left.isEmpty()) {
                // What didn't fit stays due on the last order, for tomorrow.
                Order rest = orders.get(orders.size() - 1);
                // Example: three orders whose crates held all but 5 stacks. The first two orders
                // are removed; the third keeps those 5 stacks, which may be other orders' goods or
                // the docket, and is due tomorrow.
                for (Order o : orders) if (o != rest) d.orders.remove(o);
                rest.goods.clear();
                rest.goods.addAll(left);
                rest.arriveDay = today(server) + 1;
            } else d.orders.removeAll(orders);
        } else d.orders.removeAll(orders);
        d.setDirty();
        // The coordinates told to players are the caravan's target spot or the first crate.
        BlockPos c0 = caravan ? spot : crates.get(0);
        String coords = c0.getX() + ", " + c0.getY() + ", " + c0.getZ();
        d.ledger(buyerId, stamp(server) + " DELIVERED " + orders.size() + " order"
            + (orders.size() == 1 ? "" : "s")
            + (caravan ? " by caravan to the Merchant Stall at "
                : " in " + crates.size() + " crate" + (crates.size() == 1 ? "" : "s") + " at ") + coords);

        Set<UUID> told = new HashSet<>();
        MutableComponent arrived = BriefLine.of(
            caravan ? "[" + name(buyer) + "] A market caravan is on its way" : "[" + name(buyer) + "] A market delivery has arrived",
            ChatFormatting.GREEN,
            caravan ? "Heading to the Merchant Stall at " + coords + "."
                : "In a crate beside the Merchant Stall at " + coords + ".", summary(orders));
        for (Order o : orders) if (o.player != null && told.add(o.player)) notify(server, o.player, arrived);
        for (UUID u : people(buyer, true)) if (told.add(u)) notify(server, u, arrived);

        // Seller notices are grouped per seller village, one message each.
        Map<UUID, List<Order>> bySeller = new LinkedHashMap<>();
        for (Order o : orders) {
            bySeller.computeIfAbsent(o.seller, k -> new ArrayList<>()).add(o);
            d.ledger(o.seller, stamp(server) + " COMPLETED order " + o.id + ": delivered to " + o.buyerName);
        }
        for (Map.Entry<UUID, List<Order>> e : bySeller.entrySet()) {
            VillageManager seller = village(server, e.getKey());
            Order first = e.getValue().get(0);
            Map<String, Integer> sum = new LinkedHashMap<>();
            for (Order o : e.getValue()) {
                int q = 0;
                for (ItemStack g : o.goods) q += g.getCount();
                // Totals merge by the label of each order's first stack, so an order of mixed
                // goods is counted under one label.
                sum.merge(o.goods.isEmpty() ? "" : label(o.goods.get(0)), q, Integer::sum);
            }
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Integer> s : sum.entrySet()) parts.add(s.getValue() + " " + s.getKey());
            MutableComponent done = BriefLine.of("[" + first.sellerName + "] Market sale delivered to " + first.buyerName,
                ChatFormatting.GREEN, String.join(", ", parts) + " delivered to " + first.buyerName + " (" + first.playerName + ").");
            if (seller != null) for (UUID u : people(seller, false)) notify(server, u, done);
        }
        return true;
    }

    /** Place barrels at free spots near the stall and fill them in order;
     stacks that found no barrel go into {@code left}. */
    static List<BlockPos> placeCrates(ServerLevel level, VillageManager buyer, List<ItemStack> stacks,
                                      List<ItemStack> left) {
        // Places and fills barrels until every stack has a slot or no spot is left.
        List<BlockPos> crates = new ArrayList<>();
        int idx = 0;
        while (idx < stacks.size()) {
            // A new spot is searched for each barrel; the previous barrel now fills its old spot,
            // so the search moves on.
            BlockPos at = crateSpot(level, buyer);
            if (at == null) break;
            level.setBlockAndUpdate(at, Blocks.BARREL.defaultBlockState());
            // Tells the village its paths changed at the new barrel; failures of that call are
            // ignored.
            try { buyer.markNavigationDirtyAt(at); } catch (RuntimeException | LinkageError ignored) {}
            // If no container appears at the spot, placing stops and the rest go to left.
            if (!(level.getBlockEntity(at) instanceof Container c)) break;
            // Slots take the given stacks themselves, not copies, one per slot, until the barrel
            // or the list runs out.
            for (int slot = 0; slot < c.getContainerSize() && idx < stacks.size(); slot++)
                c.setItem(slot, stacks.get(idx++));
            c.setChanged();
            crates.add(at);
        }
        // Everything from idx on found no barrel.
        for (int i = idx; i < stacks.size(); i++) left.add(stacks.get(i));
        return crates;
    }

    /** A free spot on solid ground, outside every valid building's room,
     within 6 blocks of the stall's entrance or counter (or its remembered
     spot), else of the bell. Null when there is none. */
    static BlockPos crateSpot(ServerLevel level, VillageManager mgr) {
        // Search centres in order: the stall's entrance and counter, or the remembered stall, then
        // the bell as a last resort.
        List<BlockPos> centres = new ArrayList<>();
        MerchantStallBuilding st = stall(mgr);
        if (st != null) {
            if (st.entryTile() != null) centres.add(st.entryTile());
            BlockPos c = stallSpot(st);
            if (c != null) centres.add(c);
        } else {
            // The raw remembered position is used without calling stallPos, so no memory is
            // changed here.
            BlockPos seen = data(level.getServer()).stalls.get(mgr.getVillageId());
            if (seen != null) centres.add(seen); // the remembered stall
        }
        if (mgr.getBellPos() != null) centres.add(mgr.getBellPos()); // a last resort
        // Chunks around each centre are loaded before looking, so block checks read real terrain.
        for (BlockPos c : centres) {
            for (int cx = -1; cx <= 1; cx++)
                for (int cz = -1; cz <= 1; cz++)
                    try { level.getChunk((c.getX() >> 4) + cx, (c.getZ() >> 4) + cz); }
                    catch (RuntimeException ignored) {} // load the chunks before looking
            // Rings by Chebyshev distance r = 1 to 6 around each centre, heights -1 to +1, so
            // nearer spots are found first; ring r covers 8r columns, e.g. 16 for r = 2.
            for (int r = 1; r <= 6; r++) for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos p = c.offset(dx, dy, dz);
                        // Needs two free blocks stacked and a sturdy top face below, so the barrel
                        // sits on solid ground with headroom.
                        if (level.isEmptyBlock(p) && level.isEmptyBlock(p.above())
                            && level.getBlockState(p.below()).isFaceSturdy(level, p.below(),
                            net.minecraft.core.Direction.UP)) {
                            // Never inside a building's room.
                            boolean inside = false;
                            for (Building b : mgr.getBuildings())
                                if (b.isValid() && b.isInRoom(p)) { inside = true; break; }
                            // The first spot outside every valid building's room is taken.
                            if (!inside) return p;
                        }
                    }
                }
        }
        return null;
    }

    /** A shipping-ledger book for a delivery with too many kinds of goods
     for a paper: a summary page, then pages per seller (5 lines each). */
    static ItemStack docketBook(MinecraftServer server, VillageManager buyer, Map<String, Map<String, int[]>> groups) {
        // Totals for the cover page sum items and emeralds across every group.
        List<String> pages = new ArrayList<>();
        int items = 0;
        int paid = 0;
        for (Map<String, int[]> g : groups.values())
            for (int[] v : g.values()) {
                items += v[0];
                paid += v[1];
            }
        int kinds = 0;
        // Kinds are counted per group, so the same label from two sellers counts twice here.
        for (Map<String, int[]> g : groups.values()) kinds += g.size();
        pages.add("\u00a7lShipping Ledger\u00a7r\n\nTo: " + name(buyer) + "\nArrived: day " + (today(server) + 1)
            + "\n\n" + kinds + " kinds of goods\n" + items + " items\n" + em(paid) + " paid");
        for (Map.Entry<String, Map<String, int[]>> g : groups.entrySet()) {
            String head = g.getKey();
            // Splits a group header such as "From A (ordered by B, day 3)" at " (" into the title
            // "From A" and the bracket text "ordered by B, day 3".
            int cut = head.indexOf(" (");
            String from = cut > 0 ? head.substring(0, cut) : head;
            String when = cut > 0 ? head.substring(cut + 2, head.length() - 1) : "";
            StringBuilder page = new StringBuilder("\u00a7l" + from + "\u00a7r\n\u00a78" + when + "\u00a7r\n\n");
            int n = 0;
            for (Map.Entry<String, int[]> e : g.getValue().entrySet()) {
                // Five goods lines per page; a full page starts a continuation page with the same
                // title.
                if (n == 5) {
                    pages.add(page.toString());
                    page = new StringBuilder("\u00a7l" + from + "\u00a7r (cont.)\n\n");
                    n = 0;
                }
                page.append(e.getValue()[0]).append(" x ").append(e.getKey()).append("\n\u00a78  ")
                    .append(em(e.getValue()[1])).append("\u00a7r\n");
                n++;
            }
            pages.add(page.toString());
        }
        List<Filterable<Component>> filtered = new ArrayList<>();
        // At most 100 pages are kept in the book.
        for (String s : pages.subList(0, Math.min(pages.size(), 100)))
            filtered.add(Filterable.passThrough(Component.literal(s)));
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(Filterable.passThrough("Shipping Ledger"), "Caravan Driver", 0, filtered, true));
        return book;
    }

    /** The paper listing a delivery's goods by seller; a book when there
     are more than 10 kinds. */
    static ItemStack docket(MinecraftServer server, VillageManager buyer, List<Order> orders) {
        // A named paper whose lore lists the goods; with more than 10 kinds the book replaces it.
        ItemStack paper = new ItemStack(Items.PAPER);
        paper.set(DataComponents.CUSTOM_NAME,
            Component.literal("Shipping Docket").withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        List<Component> lines = new ArrayList<>();
        lines.add(line("To: " + name(buyer) + ", day " + (today(server) + 1), ChatFormatting.GRAY));
        Map<String, Map<String, int[]>> groups = new LinkedHashMap<>();
        for (Order o : orders) {
            // One group per seller, ordering player and order day, so separate purchases from one
            // seller on one day share a heading.
            Map<String, int[]> items = groups.computeIfAbsent("From " + o.sellerName + " (ordered by " + o.playerName
                + ", day " + (o.orderedDay + 1) + ")", k -> new LinkedHashMap<>());
            int qty = 0;
            for (ItemStack g : o.goods) qty += g.getCount();
            // Each order adds its items and paid emeralds under its first stack's label; two
            // orders of Bread under one heading give one line such as "10 x Bread - 8 emeralds".
            int[] v = items.computeIfAbsent(o.goods.isEmpty() ? "?" : label(o.goods.get(0)), k -> new int[2]);
            v[0] += qty;
            v[1] += o.paid;
        }
        Set<String> kinds = new HashSet<>();
        for (Map<String, int[]> g : groups.values()) kinds.addAll(g.keySet());
        // Distinct labels across all sellers; more than 10 switches to the book.
        if (kinds.size() > 10) return docketBook(server, buyer, groups);
        for (Map.Entry<String, Map<String, int[]>> g : groups.entrySet()) {
            lines.add(line(g.getKey(), ChatFormatting.YELLOW));
            for (Map.Entry<String, int[]> e : g.getValue().entrySet())
                lines.add(line("  " + e.getValue()[0] + " x " + e.getKey() + "  -  " + em(e.getValue()[1]),
                    ChatFormatting.WHITE));
        }
        paper.set(DataComponents.LORE, new ItemLore(lines));
        return paper;
    }

    /**
     * Lore lines are not italic and carry the given colour.
     */
    static Component line(String s, ChatFormatting c) {
        return Component.literal(s).withStyle(st -> st.withItalic(false).withColor(c));
    }

    /** With the market off: deliver every order now and return listed
     goods to their villages' Storage. */
    static void settle(MinecraftServer server, Data d) {
        // Nothing to do when no orders are pending and every shop is empty, so a switched-off
        // market costs little per pass.
        if (d.orders.isEmpty() && d.shops.values().stream().allMatch(s -> s.listings.isEmpty())) return;
        Map<UUID, List<Order>> byBuyer = new LinkedHashMap<>();
        for (Order o : d.orders) byBuyer.computeIfAbsent(o.buyer, k -> new ArrayList<>()).add(o);
        // Forced crate delivery; batches that find no spot stay pending for the next pass.
        for (Map.Entry<UUID, List<Order>> e : byBuyer.entrySet())
            deliver(server, d, e.getKey(), e.getValue(), true);
        for (Map.Entry<UUID, Shop> e : d.shops.entrySet()) {
            VillageManager mgr = village(server, e.getKey());
            if (mgr == null) continue;
            // Listings that fully return disappear; others keep only what didn't fit and try again
            // next pass.
            e.getValue().listings.removeIf(l -> {
                int left = returnStock(mgr, l);
                l.count = left; // only what didn't fit stays listed
                return left == 0;
            });
        }
        d.setDirty();
    }

    static void notify(MinecraftServer server, UUID player, Component line) {
        if (player == null) return;
        ServerPlayer pl = server.getPlayerList().getPlayer(player);
        if (pl != null) {
            pl.sendSystemMessage(line);
            return;
        }
        // Offline players get the plain-text form through the String overload, which queues it as
        // mail.
        notify(server, player, BriefLine.full(line));
    }

    /** Tell a player now, or keep it for their next login. */
    static void notify(MinecraftServer server, UUID player, String text) {
        // A null player, such as an order with no known poster, is silently skipped.
        if (player == null) return;
        ServerPlayer pl = server.getPlayerList().getPlayer(player);
        if (pl != null) {
            pl.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.GREEN));
            return;
        }
        Data d = data(server);
        List<String> box = d.mail.computeIfAbsent(player, k -> new ArrayList<>());
        // Mail is stamped with the day; the box keeps the 30 newest lines.
        box.add(stamp(server) + ": " + text);
        while (box.size() > 30) box.remove(0);
        d.setDirty();
    }

    /** The village's owner and officers, plus friends when {@code members}. */
    static List<UUID> people(VillageManager mgr, boolean members) {
        // Owner first, then officers and, when members is set, friends, without duplicates; a
        // claim API failure returns what was gathered so far.
        List<UUID> out = new ArrayList<>();
        try {
            VillageClaim c = mgr.claim();
            if (c == null || !c.hasOwner()) return out;
            out.add(c.ownerId());
            for (Map.Entry<UUID, VillageClaim.Member> e : c.members().entrySet()) {
                ClaimRank r = e.getValue().rank();
                boolean wanted = r == ClaimRank.OFFICER || (members && r == ClaimRank.FRIEND);
                if (wanted && !out.contains(e.getKey())) out.add(e.getKey());
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return out;
    }

    static void notifyVillage(MinecraftServer server, VillageManager mgr, boolean members, String text) {
        for (UUID u : people(mgr, members)) notify(server, u, text);
    }

    public static void onLogin(ServerPlayer p) {
        // The box is removed before sending, so each message is shown once.
        Data d = data(p.server);
        List<String> box = d.mail.remove(p.getUUID());
        if (box != null && !box.isEmpty()) {
            d.setDirty();
            p.sendSystemMessage(Component.literal("== Village market while you were away ==")
                .withStyle(ChatFormatting.GOLD));
            for (String s : box) p.sendSystemMessage(Component.literal(s).withStyle(ChatFormatting.GREEN));
        }
    }

    /** "3 Bread and 2 Iron Ingot from A; 5 Wheat from B". */
    static String summary(List<Order> orders) {
        // Groups by seller name, then by label, summing quantities; with two or more kinds, the
        // last is joined with "and".
        Map<String, Map<String, Integer>> bySeller = new LinkedHashMap<>();
        for (Order o : orders) {
            int qty = 0;
            for (ItemStack g : o.goods) qty += g.getCount();
            bySeller.computeIfAbsent(o.sellerName, k -> new LinkedHashMap<>())
                .merge(o.goods.isEmpty() ? "" : label(o.goods.get(0)), qty, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> s : bySeller.entrySet()) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<String, Integer> e : s.getValue().entrySet()) items.add(e.getValue() + " " + e.getKey());
            String list = items.size() == 1 ? items.get(0)
                : String.join(", ", items.subList(0, items.size() - 1)) + " and " + items.get(items.size() - 1);
            parts.add(list + " from " + s.getKey());
        }
        return String.join("; ", parts);
    }

    /**
     * Displayed days count from 1, internal ones from 0.
     */
    static String stamp(MinecraftServer s) { return "Day " + (today(s) + 1); }

    static String hour() {
        int h = Config.MARKET_ARRIVE_HOUR.get();
        // Twelve-hour clock: 0 gives "12 am", 12 gives "12 pm", 13 gives "1 pm".
        return (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " am" : " pm");
    }

    static Component ok(String s) { return Component.literal(s).withStyle(ChatFormatting.GREEN); }

    static Component err(String s) { return Component.literal(s).withStyle(ChatFormatting.RED); }

    // ================================================================ views

    static int showShop(ServerPlayer p, VillageManager mgr) {
        Data d = data(p.server);
        Shop s = d.shop(mgr.getVillageId());
        boolean lead = leader(mgr, p.getUUID());
        // Calling isOpen also syncs the stored flag with the Tradesman switch.
        boolean open = isOpen(mgr);
        // Leaders see a closed shop and its listings; others are turned away.
        if (!open && !lead) {
            p.sendSystemMessage(err(name(mgr) + " has no market shop open."));
            return 0;
        }
        p.sendSystemMessage(Component.literal("== " + name(mgr) + " market" + (open ? "" : " (closed)") + " ==")
            .withStyle(ChatFormatting.GOLD));
        if (s.listings.isEmpty()) p.sendSystemMessage(Component.literal("Nothing listed.").withStyle(ChatFormatting.GRAY));
        for (Listing l : s.listings) {
            int lots = l.count / l.lot;
            MutableComponent row = Component.literal("#" + l.id + "  " + l.lot + " x " + label(l.item) + " for "
                + l.price + " emeralds  (" + lots + " lot" + (lots == 1 ? "" : "s") + " left"
                + (l.paused ? ", paused" : "") + ")  ")
                .withStyle(l.paused ? ChatFormatting.GRAY : ChatFormatting.WHITE);
            // The Buy button only fills in the command for one lot, so the player can change the
            // amount and add a village.
            if (open && !l.paused && lots > 0)
                row.append(Component.literal("[Buy]").withStyle(st -> st.withColor(ChatFormatting.GREEN)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/village market buy " + l.id + " 1"))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Fills in the command: add how many lots, and which of your villages")))));
            p.sendSystemMessage(row);
        }
        // The slot count and members-only note are for leaders only.
        if (lead)
            p.sendSystemMessage(Component.literal(s.listings.size() + " of " + listingsAllowed(mgr) + " listings"
                + (s.membersOnly ? ", members only" : "")).withStyle(ChatFormatting.GRAY));
        return 1;
    }

    static int browse(ServerPlayer p, String filter) {
        p.sendSystemMessage(Component.literal("== Village market shops" + (filter == null ? "" : " selling " + filter)
            + " (prices are only shown at each shop) ==").withStyle(ChatFormatting.GOLD));
        int n = 0;
        for (Directory e : directory(p, filter)) {
            // At most 15 shops, nearest first as directory sorts them.
            if (n++ >= 15) break;
            p.sendSystemMessage(Component.literal(e.village() + "  " + e.where()).withStyle(ChatFormatting.YELLOW));
            p.sendSystemMessage(Component.literal("  Run by " + e.people()).withStyle(ChatFormatting.GRAY));
            p.sendSystemMessage(Component.literal("  Sells: " + String.join(", ", e.goods()))
                .withStyle(ChatFormatting.WHITE));
        }
        if (n == 0)
            p.sendSystemMessage(Component.literal("No shops" + (filter == null ? "" : " selling that") + " right now.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * distance is Double.MAX_VALUE for shops in another dimension, so they sort last.
     */
    public record Directory(UUID id, String village, String where, String people, List<String> goods, double distance) {}

    interface Here {
        int run(ServerPlayer p, VillageManager mgr) throws CommandSyntaxException;
    }

    interface Say {
        Component run(ServerPlayer p, VillageManager mgr) throws CommandSyntaxException;
    }

    /** Open shops with goods for sale (optionally matching {@code filter}),
     nearest first. */
    public static List<Directory> directory(ServerPlayer p, String filter) {
        // Reads Shop.open as stored, without isOpen, so a shop reflects the switch as last synced.
        Data d = data(p.server);
        List<Directory> out = new ArrayList<>();
        for (Map.Entry<UUID, Shop> e : d.shops.entrySet()) {
            Shop s = e.getValue();
            if (!s.open) continue;
            VillageManager mgr = village(p.server, e.getKey());
            // A shop whose village has no bell has nowhere to point players to, so it is left out.
            if (mgr == null || mgr.getBellPos() == null) continue;
            List<String> goods = new ArrayList<>();
            for (Listing l : s.listings) {
                if (l.paused || l.count < l.lot) continue;
                String nm = label(l.item);
                if (!goods.contains(nm)) goods.add(nm);
            }
            // The filter matches any part of a label, ignoring case; shops with nothing whole to
            // sell are left out.
            if (goods.isEmpty() || (filter != null && goods.stream()
                .noneMatch(g -> g.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))))) continue;
            BlockPos b = mgr.getBellPos();
            boolean same = mgr.getLevel() == p.serverLevel();
            double dist = same ? Math.sqrt(b.distSqr(p.blockPosition())) : Double.MAX_VALUE;
            String where = b.getX() + ", " + b.getZ() + (same ? " (" + (int) dist + " blocks)"
                : " (" + mgr.getLevel().dimension().location().getPath() + ")");
            out.add(new Directory(e.getKey(), name(mgr), where, people(mgr), goods, dist));
        }
        // Nearest first by bell distance; other dimensions come last.
        out.sort((x, y) -> Double.compare(x.distance(), y.distance()));
        return out;
    }

    /** "Owner (owner), A, B (officers)". */
    static String people(VillageManager mgr) {
        // Owner and officers only; friends aren't named.
        try {
            VillageClaim c = mgr.claim();
            if (c == null || !c.hasOwner()) return "nobody (unclaimed)";
            List<String> officers = new ArrayList<>();
            for (VillageClaim.Member m : c.members().values())
                if (m.rank() == ClaimRank.OFFICER) officers.add(m.name());
            String s = c.ownerName() + " (owner)";
            if (!officers.isEmpty())
                s += ", " + String.join(", ", officers) + " (officer" + (officers.size() == 1 ? ")" : "s)");
            return s;
        } catch (RuntimeException | LinkageError e) { return "?"; }
    }

    static int myOrders(ServerPlayer p) {
        Data d = data(p.server);
        long day = today(p.server);
        int n = 0;
        p.sendSystemMessage(Component.literal("== Your market orders on the way ==").withStyle(ChatFormatting.GOLD));
        for (Order o : d.orders) {
            // Only orders this player placed; orders from fills show under the want's poster.
            if (!p.getUUID().equals(o.player)) continue;
            n++;
            int qty = 0;
            for (ItemStack g : o.goods) qty += g.getCount();
            // Overdue orders show as arriving today.
            long in = Math.max(0, o.arriveDay - day);
            p.sendSystemMessage(Component.literal(qty + " "
                + (o.goods.isEmpty() ? "" : o.goods.get(0).getHoverName().getString()) + " from " + o.sellerName
                + " to " + o.buyerName + ": "
                + (in == 0 ? "today, around " + hour() : "in " + in + " day" + (in == 1 ? "" : "s"))));
        }
        if (n == 0) p.sendSystemMessage(Component.literal("None.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    static int ledger(ServerPlayer p, VillageManager mgr) {
        if (!leader(mgr, p.getUUID())) {
            p.sendSystemMessage(err("Only the village's owner or an officer can read its market ledger."));
            return 0;
        }
        // getOrDefault doesn't store the empty deque, so reading an empty ledger creates nothing.
        Deque<String> lines = data(p.server).ledgers.getOrDefault(mgr.getVillageId(), new ArrayDeque<>());
        p.sendSystemMessage(Component.literal("== " + name(mgr) + " market ledger ==").withStyle(ChatFormatting.GOLD));
        int i = 0;
        for (String s : lines) {
            // Shows the 15 newest lines.
            if (i++ >= 15) break;
            p.sendSystemMessage(Component.literal(s).withStyle(ChatFormatting.GRAY));
        }
        if (lines.isEmpty()) p.sendSystemMessage(Component.literal("Nothing yet.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    // ============================================================= commands

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Every village-bound subcommand goes through here or say, so the market-on check and
        // village lookup run before any handler; browse, orders and wanted work anywhere.
        d.register(Commands.literal("village")
            .then(Commands.literal("market")
                .executes(c -> here(c.getSource(), (p, m) -> showShop(p, m)))
                .then(Commands.literal("open")
                    .executes(c -> say(c.getSource(), (p, m) -> openShop(p, m, true))))
                .then(Commands.literal("close")
                    .executes(c -> say(c.getSource(), (p, m) -> openShop(p, m, false))))
                .then(Commands.literal("sell")
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 100000))
                        .then(Commands.argument("lot", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("price", IntegerArgumentType.integer(1, 100000))
                                .executes(c -> say(c.getSource(), (p, m) -> {
                                    // The held item only names the kind; the goods themselves come
                                    // from Storage in sell.
                                    ItemStack held = p.getMainHandItem();
                                    if (held.isEmpty())
                                        return err("Hold one of the item you want to list (the same enchantments, if any): they're taken from Storage, not your hand.");
                                    return sell(p, m, held, IntegerArgumentType.getInteger(c, "count"),
                                        IntegerArgumentType.getInteger(c, "lot"), IntegerArgumentType.getInteger(c, "price"));
                                }))))))
                .then(Commands.literal("remove")
                    .then(Commands.argument("listing", IntegerArgumentType.integer(1))
                        .executes(c -> say(c.getSource(),
                            (p, m) -> remove(p, m, IntegerArgumentType.getInteger(c, "listing"))))))
                .then(Commands.literal("pause")
                    .then(Commands.argument("listing", IntegerArgumentType.integer(1))
                        .executes(c -> say(c.getSource(),
                            (p, m) -> pause(p, m, IntegerArgumentType.getInteger(c, "listing"), true)))))
                .then(Commands.literal("resume")
                    .then(Commands.argument("listing", IntegerArgumentType.integer(1))
                        .executes(c -> say(c.getSource(),
                            (p, m) -> pause(p, m, IntegerArgumentType.getInteger(c, "listing"), false)))))
                .then(Commands.literal("price")
                    .then(Commands.argument("listing", IntegerArgumentType.integer(1))
                        .then(Commands.argument("price", IntegerArgumentType.integer(1))
                            .executes(c -> say(c.getSource(),
                                (p, m) -> price(p, m, IntegerArgumentType.getInteger(c, "listing"),
                                    IntegerArgumentType.getInteger(c, "price")))))))
                .then(Commands.literal("members_only")
                    .then(Commands.argument("on", BoolArgumentType.bool())
                        .executes(c -> say(c.getSource(),
                            (p, m) -> membersOnly(p, m, BoolArgumentType.getBool(c, "on"))))))
                .then(Commands.literal("block")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> say(c.getSource(),
                            (p, m) -> block(p, m, EntityArgument.getPlayer(c, "player"), true)))))
                .then(Commands.literal("unblock")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> say(c.getSource(),
                            (p, m) -> block(p, m, EntityArgument.getPlayer(c, "player"), false)))))
                .then(Commands.literal("buy")
                    .then(Commands.argument("listing", IntegerArgumentType.integer(1))
                        .then(Commands.argument("lots", IntegerArgumentType.integer(1, 64))
                            .executes(c -> say(c.getSource(),
                                (p, m) -> buy(p, m, IntegerArgumentType.getInteger(c, "listing"),
                                    IntegerArgumentType.getInteger(c, "lots"), null)))
                            .then(Commands.argument("village", StringArgumentType.greedyString())
                                .executes(c -> say(c.getSource(),
                                    (p, m) -> buy(p, m, IntegerArgumentType.getInteger(c, "listing"),
                                        IntegerArgumentType.getInteger(c, "lots"),
                                        StringArgumentType.getString(c, "village"))))))))
                .then(Commands.literal("browse")
                    .executes(c -> browse(c.getSource().getPlayerOrException(), null))
                    .then(Commands.argument("item", StringArgumentType.greedyString())
                        .executes(c -> browse(c.getSource().getPlayerOrException(),
                            StringArgumentType.getString(c, "item")))))
                .then(Commands.literal("orders")
                    .executes(c -> myOrders(c.getSource().getPlayerOrException())))
                .then(Commands.literal("wanted")
                    .executes(c -> wantedList(c.getSource().getPlayerOrException())))
                .then(Commands.literal("want")
                    .then(Commands.argument("lots", IntegerArgumentType.integer(1, 4096))
                        .then(Commands.argument("lot", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("price", IntegerArgumentType.integer(1, 100000))
                                .executes(c -> say(c.getSource(), (p, m) -> {
                                    ItemStack held = p.getMainHandItem();
                                    if (held.isEmpty())
                                        return err("Hold one of the item the village wants (with the enchantment it must have, if any).");
                                    // The first enchantment on the held item is the one required.
                                    String ench = "";
                                    // Only the first enchantment found on the held item is
                                    // required; any others are ignored.
                                    int level = 0;
                                    Iterator<Object2IntMap.Entry<Holder<Enchantment>>> it =
                                        enchantments(held).entrySet().iterator();
                                    if (it.hasNext()) {
                                        Object2IntMap.Entry<Holder<Enchantment>> e = it.next();
                                        // An enchantment without a registry key gives an empty id,
                                        // which postWant then treats as no enchantment asked.
                                        ench = e.getKey().unwrapKey().map(k -> k.location().toString()).orElse("");
                                        level = e.getIntValue();
                                    }
                                    // Only the held item's id is passed, so its other components
                                    // don't shape the order.
                                    return postWant(p, m, BuiltInRegistries.ITEM.getKey(held.getItem()).toString(), ench, level,
                                        IntegerArgumentType.getInteger(c, "lot"), IntegerArgumentType.getInteger(c, "lots"),
                                        IntegerArgumentType.getInteger(c, "price"));
                                }))))))
                .then(Commands.literal("unwant")
                    .then(Commands.argument("order", IntegerArgumentType.integer(1))
                        .executes(c -> say(c.getSource(),
                            (p, m) -> cancelWant(p, m, IntegerArgumentType.getInteger(c, "order"))))))
                .then(Commands.literal("fill")
                    .then(Commands.argument("order", IntegerArgumentType.integer(1))
                        .then(Commands.argument("lots", IntegerArgumentType.integer(1, 64))
                            .executes(c -> say(c.getSource(),
                                (p, m) -> fill(p, m, IntegerArgumentType.getInteger(c, "order"),
                                    IntegerArgumentType.getInteger(c, "lots")))))))
                .then(Commands.literal("ledger")
                    .executes(c -> here(c.getSource(), (p, m) -> ledger(p, m))))
                .then(Commands.literal("deliver").requires(s -> s.hasPermission(2))
                    .executes(c -> here(c.getSource(), (p, m) -> deliverNow(p, m))))));
    }

    /** Operator command: deliver the orders bound for this village now. */
    private static int deliverNow(ServerPlayer p, VillageManager m) {
        // Ignores arrival days and delivers every order bound here, still by caravan when one can
        // start.
        Data d = data(p.server);
        List<Order> mine = new ArrayList<>();
        for (Order o : d.orders) if (m.getVillageId().equals(o.buyer)) mine.add(o);
        if (mine.isEmpty()) {
            p.sendSystemMessage(err("No orders are on their way to " + name(m) + "."));
            return 0;
        }
        // A false return means no spot or crate was found, so the orders stay pending.
        if (!deliver(p.server, d, m.getVillageId(), mine, false)) {
            p.sendSystemMessage(err("Couldn't deliver yet: is the Merchant Stall loaded?"));
            return 0;
        }
        p.sendSystemMessage(ok(mine.size() + " order" + (mine.size() == 1 ? "" : "s") + " delivered now."));
        return 1;
    }

    /** Runs a command for the village the player stands in. */
    private static int here(CommandSourceStack src, Here h) throws CommandSyntaxException {
        // Non-player sources fail here with the usual command error.
        ServerPlayer p = src.getPlayerOrException();
        if (!on()) {
            p.sendSystemMessage(err("The market is switched off on this server."));
            return 0;
        }
        VillageManager m = villageAt(p);
        if (m == null) {
            p.sendSystemMessage(err("Stand in a village."));
            return 0;
        }
        return h.run(p, m);
    }

    /**
     * Wraps an action that returns a Component: sends the reply and returns 1, even when the reply
     * is an error.
     */
    private static int say(CommandSourceStack src, Say s) throws CommandSyntaxException {
        return here(src, (p, m) -> {
            p.sendSystemMessage(s.run(p, m));
            return 1;
        });
    }
}
