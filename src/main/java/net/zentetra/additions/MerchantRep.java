/*
 * Keeps the Merchant's memory of each village: a village reputation score that maps to levels 1-5,
 * a per-player standing score, and one open item request per visit, all stored in one world-saved
 * record per village. Every read goes through rec(), which clears the scores lazily whenever the
 * real-date window has moved on. Other code reads the level through the perk getters (stay, lots,
 * wholesale, visits, bonus lot) and feeds reputation in through sold(), add() and the hand-over
 * paths. A 200-tick server loop drives the requests: it greets players who just joined, reminds
 * villages, and makes a new request when a different merchant is present. The /village merchant
 * commands show this state, and operators can use them to set it directly.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.economy.MarketPrices;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.visitors.MerchantTransactions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The Merchant remembers the village, and each player.
 *
 * Lasting Reputation: his goodwill toward the whole village is a score that
 * climbs through the five levels Supply Trade already has, persisted in saved
 * data and resetting on a calendar window.
 *
 * Per-player standing is a second score that climbs through
 * Stranger / Familiar / Trusted and gives personal discounts.
 *
 * The level perks are tuning knobs ([merchant] config).
 */
final class MerchantRep {
    /**
     * Only static members; the class is never instantiated.
     */
    private MerchantRep() {}

    /** Needs both Supply Trade and lasting reputation switched on. */
    static boolean on() {
        // When either switch is off, rec() returns null and every perk getter falls back to its
        // neutral value (level 1, 100%, 1.0, no bonus), so the rest of the game behaves as if
        // reputation did not exist.
        return Config.on(Config.SUPPLIES_ON) && Config.on(Config.MERCHANT_LASTING);
    }

    /** Level 1-5 for a reputation score, by Supply Trade's thresholds. */
    static int levelOf(int xp) {
        int l = 1;
        // Starts at level 1 and adds one for each threshold the score meets, so a score that meets
        // the first two thresholds gives level 3; the cap keeps the result at 5 whatever the table
        // holds.
        for (int t : SupplyTrade.LEVEL_XP) if (xp >= t) l++;
        return Math.min(5, l);
    }

    // -- The per-village record ------------------------------------------------

    /** The Merchant's open ask: one named item the village can hand over for
     *  his pay (emeralds into Storage) and a reputation bump. */
    static final class Request {
        UUID merchant;   // his uuid when it was made -- a new merchant re-rolls
        Item item;
        int count;
        int pay;         // emeralds
        /**
         * Reputation added to the village, and to the handing player's standing, when the request
         * is fulfilled.
         */
        int xp;
        boolean done;
    }

    /** The village's reputation for the current window, the per-player
     *  standing scores and the current request. */
    static final class Rec {
        int xp;
        /**
         * Window id from period() at the last reset; a brand-new record holds 0 until rec() stamps
         * it.
         */
        long period;
        /**
         * Per-player standing scores, keyed by player uuid; a missing entry counts as 0
         * (Stranger).
         */
        final Map<UUID, Integer> players = new HashMap<>();   // uuid-keyed private list
        /**
         * Null until a merchant first asks. rec() does not clear it on a window reset, so a
         * request can outlive the reputation that was reset.
         */
        Request request;
    }
    /**
     * Indexed by the 0-2 result of standing(int).
     */
    static final String[] STANDING = {"Stranger", "Familiar", "Trusted"};

    /**
     * The single entry point to a village's record. It returns null when the features are off, the
     * manager is null or no server is running; otherwise it creates the record on first use. The
     * window check runs on every call, so a reset happens on the first access in a new window, not
     * at the boundary itself.
     */
    static Rec rec(VillageManager mgr) {
        if (mgr == null || !on()) return null;
        Data d = data();
        if (d == null) return null;
        Rec r = d.villages.computeIfAbsent(mgr.getVillageId(), k -> new Rec());
        long now = period(today());
        if (r.period != now) {
            // A new window: the whole record starts fresh, per-player list too.
            if (r.period != 0L && (r.xp > 0 || !r.players.isEmpty())) {
                Log.info("Merchant: reputation for " + VillageAudience.inName(mgr)
                    + " reset (was " + SupplyTrade.LEVEL_NAMES[levelOf(r.xp) - 1]
                    + ", " + r.xp + " xp)");
            }
            r.xp = 0;
            r.players.clear();
            r.period = now;
            // Marks the saved data dirty so the cleared scores and the new period are written at
            // the next save.
            d.setDirty();
        }
        return r;
    }

    static Data data() {
        // Null before the server is up or after it stops; callers treat that as "off".
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? null : Data.get(s);
    }

    // -- The calendar window ---------------------------------------------------
    //
    // The reputation runs on the real date rather than game time. 0 days =
    // one eternal window, never reset; 31 days = one window per calendar month.

    /** 2024-01-01 is a Monday -- a fixed anchor, so the windows tick over
     *  deterministically. */
    private static final LocalDate MONDAY = LocalDate.of(2024, 1, 1);

    /** The window identifier for a date: every date in the same window
     *  shares it. */
    static long period(LocalDate today) {
        int days = Config.MERCHANT_RESET_DAYS.get();
        // A reset length of 0 or less always gives 0, which matches a fresh record's period, so
        // the record is stamped once and then never reset.
        if (days <= 0) return 0L;
        // Calendar months: year*12 + month gives each month its own id, so the value moves on the
        // 1st of each month whatever the month's length.
        if (days == 31) return today.getYear() * 12L + today.getMonthValue();
        // Counts whole windows since the anchor. For example, 9 days after the anchor with a 7-day
        // window gives floorDiv(9, 7) = 1, so period 2. The +1 keeps dates on or after the anchor
        // off the "off" value 0.
        return 1L + Math.floorDiv(ChronoUnit.DAYS.between(MONDAY, today), (long) days);
    }

    /** The first day of the next window; null when resets are off. */
    static LocalDate nextReset(LocalDate today) {
        int days = Config.MERCHANT_RESET_DAYS.get();
        if (days <= 0) return null;
        if (days == 31) return today.with(TemporalAdjusters.firstDayOfNextMonth());
        // p is the current window's id, which is also the count of whole windows up to the end of
        // this one.
        long p = 1L + Math.floorDiv(ChronoUnit.DAYS.between(MONDAY, today), (long) days);
        // For the same 9-day, 7-day example, p = 2 gives the day 14 days after the anchor. With
        // 7-day windows the boundaries always fall on a Monday, because the anchor is one.
        return MONDAY.plusDays(p * days);
    }

    /** The real date right now, in the system's time zone. */
    static LocalDate today() {
        // Uses the server host's zone, so windows turn over at the host's local midnight.
        return LocalDate.now(ZoneId.systemDefault());
    }

    /** "resets Monday 20 July" or "never resets". */
    static String resetText() {
        LocalDate next = nextReset(today());
        if (next == null) return "never resets";
        // Full weekday, day number and full month name, rendered in the JVM's default locale.
        return "resets " + next.format(DateTimeFormatter.ofPattern("EEEE d MMMM"));
    }

    // -- Standing --------------------------------------------------------------

    /** Level 1-5, by reputation. */
    static int level(VillageManager mgr) {
        Rec r = rec(mgr);
        // Level 1 when reputation is off or there is no record.
        return r == null ? 1 : levelOf(r.xp);
    }

    static int xp(VillageManager mgr) {
        Rec r = rec(mgr);
        // Raw village score; 0 when reputation is off.
        return r == null ? 0 : r.xp;
    }

    /** 0 Stranger, 1 Familiar, 2 Trusted. */
    static int standing(int xp) {
        // Trusted is checked first, so a score that meets both thresholds counts as Trusted.
        return xp >= Config.MERCHANT_TRUSTED_XP.get() ? 2
             : xp >= Config.MERCHANT_FAMILIAR_XP.get() ? 1 : 0;
    }

    static int standing(VillageManager mgr, ServerPlayer p) {
        if (p == null) return 0;
        Rec r = rec(mgr);
        // A player with no entry scores 0, so Stranger.
        return r == null ? 0 : standing(r.players.getOrDefault(p.getUUID(), 0));
    }

    /** Personal discount (0-90%) for this player: the standing discount plus
     *  any perk discount. */
    static int personalOff(VillageManager mgr, ServerPlayer p) {
        int s = standing(mgr, p);
        // Only the standing discount comes from config here; Stranger gets 0.
        int own = s == 2 ? Config.MERCHANT_TRUSTED_OFF.get()
                : s == 1 ? Config.MERCHANT_FAMILIAR_OFF.get() : 0;
        int perk = 0;
        // A failure in the perk lookup is logged and counts as no perk discount, so a purchase
        // never fails because of it.
        try { perk = Perks.merchantDiscount(mgr, p); }
        catch (RuntimeException e) { Log.info("Standing perks: " + e); }
        // Capped at 90, so for example 10% standing plus 85% perk gives 90, not 95.
        return Math.min(90, own + perk);
    }

    /** Trusted players see the next level's lots before the village. */
    static int earlyLevels(VillageManager mgr, ServerPlayer p) {
        // Trusted players see one extra level ahead; everyone else sees none.
        return standing(mgr, p) == 2 ? 1 : 0;
    }

    static String standingPerk(int s) {
        // Reads the live config percentages, so the text always matches what personalOff()
        // applies.
        return s == 2 ? Config.MERCHANT_TRUSTED_OFF.get() + "% off what you buy, "
            + "and the next level's lots before the village gets them"
            : s == 1 ? Config.MERCHANT_FAMILIAR_OFF.get() + "% off what you buy"
            : "no personal discount yet";
    }

    // -- Level perks (consumed by the Merchant + Supply Trade) -----------------

    /** Extra stay in ticks from Level 2: a percentage of 12000 ticks. */
    static long extraStay(VillageManager mgr) {
        if (!on() || level(mgr) < 2) return 0L;
        // A percentage of 12000 ticks, rounded; for example 50% gives 6000 extra ticks. The extra
        // stay begins at level 2.
        return Math.round(12000 * Config.MERCHANT_STAY_PERCENT.get() / 100.0);
    }

    /** Lot-size percentage. 100 = unchanged. */
    static int lotPercent(VillageManager mgr) {
        // Below level 3 lots stay unchanged at 100; from level 3 up, the configured percentage is
        // returned as it is.
        if (mgr == null || !on() || level(mgr) < 3) return 100;
        return Config.MERCHANT_BIG_LOTS.get();
    }

    /** The multiplier for how fast his prices drop as the village sells to
     *  him: lower at Expert and Master, exactly 1 below Expert. */
    static double wholesale(UUID village) {
        if (!on() || village == null) return 1.0;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return 1.0;
        // This is looked up by village id because the callers hold only the uuid.
        VillageManager mgr = VillageManagerRegistry.get(s).get(village);
        if (mgr == null) return 1.0;
        int l = level(mgr);
        int slower = l >= 5 ? Config.MERCHANT_WHOLESALE_MASTER.get()
                   : l >= 4 ? Config.MERCHANT_WHOLESALE_EXPERT.get() : 0;
        // For example, a Master setting of 30 gives 1.0 - 0.30 = 0.7. Below level 4, slower is 0
        // and the result is exactly 1.0.
        return 1.0 - slower / 100.0;
    }

    /** Visit-chance multiplier at Master; 1.0 below Master. */
    static double visitBonus(VillageManager mgr) {
        // For example, a bonus of 25 gives 1.25 at Master.
        return on() && level(mgr) >= 5
            ? 1.0 + Config.MERCHANT_VISIT_BONUS.get() / 100.0 : 1.0;
    }

    /** Whether this trader carries the Master bonus lot. */
    static boolean bonusLot(Entity trader) {
        // Only visitors tied to a village can qualify; any other entity gets no bonus lot.
        if (!on() || !(trader instanceof VisitorEntity v)
                || v.getVillageId() == null) return false;
        MinecraftServer s = trader.getServer();
        if (s == null) return false;
        VillageManager mgr = VillageManagerRegistry.get(s).get(v.getVillageId());
        return mgr != null && level(mgr) >= 5;
    }

    /** Plain-text summary of what each level adds (the discount lives in
     *  Supply Trade, but is listed here so the menu is one page). */
    static String perkText(int level) {
        // The supply discount grows by one step per level above 1; for example, a step of 5 gives
        // 10% at level 3 and nothing at level 1.
        int off = Config.SUPPLY_DISCOUNT.get() * (level - 1);
        String discount = off > 0 ? off + "% off supplies" : "";
        String perk = switch (level) {
            case 2 -> "he stays " + Config.MERCHANT_STAY_PERCENT.get() + "% longer";
            case 3 -> "bigger lots (" + Config.MERCHANT_BIG_LOTS.get() + "%)";
            case 4 -> "Wholesale: his prices drop " + Config.MERCHANT_WHOLESALE_EXPERT.get()
                    + "% slower as you sell to him";
            case 5 -> "Wholesale " + Config.MERCHANT_WHOLESALE_MASTER.get()
                    + "% slower, a bonus Master lot and more visits";
            default -> "";
        };
        // Level 1 (and any level outside 2-5) has no perk, so the result is just the discount
        // text, which is empty at level 1.
        if (perk.isEmpty()) return discount;
        // Both parts are joined only when both exist, giving for example "bigger lots (150%), 10%
        // off supplies".
        return discount.isEmpty() ? perk : perk + ", " + discount;
    }

    /**
     * One saved-data object in the overworld's storage holds every village's record; it is the
     * shared state behind rec().
     */
    static final class Data extends SavedData {
        final Map<UUID, Rec> villages = new HashMap<>();

        static Data get(MinecraftServer s) {
            // Loads the object from disk on first use and creates it empty when none exists; later
            // calls return the same instance.
            return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "zentetra_additions_merchant");
        }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            // Layout: a "villages" list with one compound per village, holding village, xp,
            // period, a "players" list of id/xp pairs, and an optional "request" compound.
            ListTag list = new ListTag();
            for (Map.Entry<UUID, Rec> e : villages.entrySet()) {
                Rec rec = e.getValue();
                CompoundTag t = new CompoundTag();
                t.putUUID("village", e.getKey());
                t.putInt("xp", rec.xp);
                t.putLong("period", rec.period);
                ListTag ps = new ListTag();
                for (Map.Entry<UUID, Integer> p : rec.players.entrySet()) {
                    CompoundTag pt = new CompoundTag();
                    pt.putUUID("id", p.getKey());
                    pt.putInt("xp", p.getValue());
                    ps.add(pt);
                }
                t.put("players", ps);
                Request q = rec.request;
                // A request is written only when it has an item, so a record without one loads
                // with no request.
                if (q != null && q.item != null) {
                    CompoundTag qt = new CompoundTag();
                    qt.putUUID("merchant", q.merchant);
                    // The item is stored by its registry name so it can be looked up again on
                    // load.
                    qt.putString("item", BuiltInRegistries.ITEM.getKey(q.item).toString());
                    qt.putInt("count", q.count);
                    qt.putInt("pay", q.pay);
                    qt.putInt("xp", q.xp);
                    qt.putBoolean("done", q.done);
                    t.put("request", qt);
                }
                list.add(t);
            }
            tag.put("villages", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider r) {
            Data d = new Data();
            // Only compound entries are read, so an entry of any other type is passed over.
            for (Tag x : tag.getList("villages", Tag.TAG_COMPOUND)) {
                try {
                    CompoundTag t = (CompoundTag) x;
                    Rec rec = new Rec();
                    rec.xp = t.getInt("xp");
                    rec.period = t.getLong("period");
                    for (Tag y : t.getList("players", Tag.TAG_COMPOUND)) {
                        CompoundTag pt = (CompoundTag) y;
                        rec.players.put(pt.getUUID("id"), pt.getInt("xp"));
                    }
                    if (t.contains("request")) {
                        CompoundTag qt = t.getCompound("request");
                        // An item id that no longer resolves drops just the request; the scores in
                        // the same record still load.
                        var id = ResourceLocation.tryParse(qt.getString("item"));
                        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                            Request q = new Request();
                            q.merchant = qt.getUUID("merchant");
                            q.item = BuiltInRegistries.ITEM.get(id);
                            q.count = qt.getInt("count");
                            q.pay = qt.getInt("pay");
                            q.xp = qt.getInt("xp");
                            q.done = qt.getBoolean("done");
                            rec.request = q;
                        }
                    }
                    // The village uuid is read last; an entry without one throws and is skipped by
                    // the catch below.
                    d.villages.put(t.getUUID("village"), rec);
                } catch (RuntimeException ignored) {
                    // a broken entry must never take the rest of the list with it
                }
            }
            return d;
        }
    }

    // -- His request: the concrete ask ------------------------------------------
    //
    // While he is in the village he asks for one concrete item; handing it over
    // pays emeralds into Storage and adds reputation.

    /** The default item pool, "item_id count" per line. */
    static final List<String> DEFAULT_REQUESTS = List.of(
        "minecraft:wheat 64", "minecraft:carrot 64", "minecraft:potato 64",
        "minecraft:beetroot 48", "minecraft:bread 32",
        "minecraft:oak_log 64", "minecraft:spruce_log 64", "minecraft:birch_log 64",
        "minecraft:cobblestone 128",
        "minecraft:leather 24", "minecraft:white_wool 32", "minecraft:feather 32",
        "minecraft:egg 32", "minecraft:cooked_beef 24", "minecraft:cooked_porkchop 24",
        "minecraft:coal 48", "minecraft:iron_ingot 16", "minecraft:bone 32",
        "minecraft:string 32", "minecraft:sugar_cane 48", "minecraft:pumpkin 16",
        "minecraft:melon_slice 64");
    /**
     * Counts server ticks in memory; tick() acts only on every 200th call.
     */
    private static int ticks;

    /** Parse the config pool. Kept tolerant: a bad line is skipped, not fatal. */
    private static List<Request> pool() {
        // The pool is re-read from config each time a request is made, so config edits apply to
        // the next request without a restart.
        List<Request> out = new ArrayList<>();
        for (String line : Config.MERCHANT_REQUESTS.get()) {
            try {
                // Splits on runs of whitespace: p[0] is the item id and the optional p[1] is the
                // count.
                String[] p = line.trim().split("\\s+");
                var id = ResourceLocation.tryParse(p[0]);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
                Item item = BuiltInRegistries.ITEM.get(id);
                // Air can never be handed over, so it is dropped even if it is listed.
                if (item == Items.AIR) continue;
                Request q = new Request();
                q.item = item;
                // A missing count defaults to 32, and counts are clamped to 1..576; "wheat 1000"
                // becomes 576. A non-numeric count throws and is skipped by the catch below.
                q.count = Math.max(1, Math.min(p.length > 1 ? Integer.parseInt(p[1]) : 32, 576));
                out.add(q);
            } catch (RuntimeException ignored) {
                // a mistyped line is skipped, not fatal
            }
        }
        return out;
    }

    /** His emerald price: the market's base price per stack for the goods,
     *  times the config percentage, at least 1. */
    private static int payFor(Item item, int count) {
        int perStack;
        // When the market price can't be read, a fallback of 4 per stack is used so a request
        // still gets a price.
        try { perStack = MarketPrices.basePrice(item); }
        catch (RuntimeException | LinkageError e) { perStack = 4; }
        // The floor of 1 guards the division below against a zero stack size.
        int stack = Math.max(1, new ItemStack(item).getMaxStackSize());
        // the epsilon keeps float noise from rounding an exact price up
        double worth = perStack * (double) count / stack * Config.MERCHANT_REQUEST_PAY.get() / 100.0;
        // Rounds up and never pays less than 1; at 150%, 2.0 becomes 3.0 and pays 3, not 4.
        return Math.max(1, (int) Math.ceil(worth - 1e-9));
    }

    static String describe(Request q) {
        // Count followed by the item's display name, as used in every message and ledger line.
        return q.count + " " + new ItemStack(q.item).getHoverName().getString();
    }

    /** The open request, only while the merchant who made it is still in the
     *  village. */
    static Request openRequest(VillageManager mgr, ServerLevel level) {
        Rec r = rec(mgr);
        // A fulfilled request, or requests switched off, hides it even while the merchant is still
        // around.
        if (r == null || r.request == null || r.request.done
                || !Config.on(Config.MERCHANT_REQUESTS_ON)) return null;
        VisitorEntity m = merchant(level, mgr);
        // The request belongs to the merchant uuid stamped on it, so a different merchant's visit
        // hides an older request until tick() replaces it.
        return m != null && m.getUUID().equals(r.request.merchant) ? r.request : null;
    }

    /**
     * Returns the village's merchant only while he is alive; any failure in the lookup counts as
     * no merchant present.
     */
    private static VisitorEntity merchant(ServerLevel level, VillageManager mgr) {
        try {
            VisitorEntity m = MerchantTransactions.openMerchant(level, mgr);
            return m != null && m.isAlive() ? m : null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Reputation from emeralds the village's people spend with him: a
     *  percentage of what was paid, accumulated in hundredths so small sales
     *  still add up over time. */
    static void sold(UUID village, UUID player, int paid) {
        // Nothing is gained for zero or negative payments or a zero percentage.
        int pct = Config.MERCHANT_SELL_REP.get();
        if (!on() || village == null || paid <= 0 || pct <= 0) return;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        VillageManager mgr = VillageManagerRegistry.get(s).get(village);
        if (mgr == null) return;
        // Works in hundredths of a point: paying 7 at 30% adds 210, giving 2 points with 10
        // carried over to the next sale.
        int hundredths = sellRemainder.getOrDefault(village, 0) + paid * pct;
        int n = hundredths / 100;
        // The remainder is kept even when no whole point is earned, so small sales add up.
        sellRemainder.put(village, hundredths % 100);
        if (n <= 0) return;
        // The player may be offline or unknown, in which case only the village gains and no
        // standing is touched.
        ServerPlayer p = player == null ? null : s.getPlayerList().getPlayer(player);
        // With no trader passed, levelledUp() announces without particles or sound.
        if (add(mgr, p, n)) levelledUp(null, mgr, p);
        if (p != null) {
            try { Standing.merchantTrade(mgr, p); }
            catch (RuntimeException e) { Log.info("Standing: " + e); }
        }
    }

    /**
     * Per-village leftover hundredths from sold(); held in memory only, not in the saved data.
     */
    private static final Map<UUID, Integer> sellRemainder = new HashMap<>();

    // -- The stolen bed ----------------------------------------------------------

    /** The bed the Merchant was given was taken: the village loses reputation
     *  and, when known, the player who took it loses personal standing.
     *  `player` may be null. */
    static void bedTaken(VillageManager mgr, ServerPlayer player) {
        // The configured penalty is the amount taken; 0 or less disables it.
        int n = Config.MERCHANT_BED_PENALTY.get();
        Rec r = rec(mgr);
        if (r == null || n <= 0 || !on()) return;
        int before = levelOf(r.xp);
        // The village never goes below 0; with 3 xp and a penalty of 10 it loses 3.
        int lost = Math.min(n, r.xp);
        r.xp -= lost;
        MerchantLedger.bedTaken(mgr, lost, player == null ? null : player.getGameProfile().getName());
        if (player != null) {
            int was = r.players.getOrDefault(player.getUUID(), 0);
            // The player always loses the full penalty, floored at 0, even when the village lost
            // less.
            r.players.put(player.getUUID(), Math.max(0, was - n));
            player.sendSystemMessage(Component.literal(
                "The Merchant won't forget who took his bed: "
                + VillageAudience.inName(mgr) + " and you each lose " + n
                + " reputation with him" + (standing(was) > standing(Math.max(0, was - n))
                    ? ", and you're a " + STANDING[standing(Math.max(0, was - n))] + " to him again" : "") + ".")
                .withStyle(ChatFormatting.RED));
        }
        // rec() returned a record, so the saved data exists here.
        data().setDirty();
        int after = levelOf(r.xp);
        // The village is told only when the loss crosses a level boundary downward.
        if (after < before) {
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            if (s != null) VillageAudience.routine(s, mgr, Component.literal(
                "The Merchant now trades with " + VillageAudience.inName(mgr) + " at "
                + SupplyTrade.LEVEL_NAMES[after - 1] + " again: someone took the bed he was given.")
                .withStyle(ChatFormatting.RED));
        }
        Log.info("Merchant: bed taken in " + VillageAudience.inName(mgr)
            + (player != null ? " by " + player.getGameProfile().getName() : "")
            + " (-" + lost + " village, -" + n + " player reputation)");
    }

    /** Adds reputation to the village and, when given, to the player's
     *  standing. Returns whether the village's level went up. */
    static boolean add(VillageManager mgr, ServerPlayer player, int n) {
        Rec r = rec(mgr);
        // Non-positive amounts are ignored, so this only ever raises scores.
        if (r == null || n <= 0) return false;
        int before = levelOf(r.xp);
        r.xp += n;
        // The ledger entry is for the village; the player argument stays null here.
        MerchantLedger.rep(mgr, null, n);
        if (player != null) {
            // Standing before the gain, for the comparison below.
            int was = standing(r.players.getOrDefault(player.getUUID(), 0));
            // merge adds to an existing score or starts it at n, and returns the new total.
            int now = r.players.merge(player.getUUID(), n, Integer::sum);
            // The player is told only when the gain crosses into a higher standing.
            if (standing(now) > was) {
                player.sendSystemMessage(Component.literal(
                    "The Merchant now knows you as a " + STANDING[standing(now)]
                    + " customer: " + standingPerk(standing(now)) + ".")
                    .withStyle(ChatFormatting.GOLD));
            }
        }
        data().setDirty();
        // True only when the gain crossed a level threshold; callers use it to trigger
        // levelledUp().
        return levelOf(r.xp) > before;
    }

    // -- Announcing the request -------------------------------------------------

    private static final Map<UUID, Long> remindedAt = new HashMap<>();
    /**
     * Players who logged in since the last tick() pass; it is drained there, so the greeting
     * arrives within 200 ticks of joining.
     */
    private static final Set<UUID> joined = new HashSet<>();

    static void onLogin(ServerPlayer p) {
        joined.add(p.getUUID());
    }

    /** Tells a player who just joined about open requests in their villages. */
    private static void tellJoined(ServerPlayer p) {
        // Lists only villages the player belongs to that have an open request from a merchant who
        // is present.
        if (!on() || !Config.on(Config.MERCHANT_REQUESTS_ON)) return;
        for (VillageManager mgr : VillageManagerRegistry.get(p.server).all()) {
            if (mgr.getLevel() == null || !RaidPresence.belongs(mgr, p)) continue;
            Request q = openRequest(mgr, mgr.getLevel());
            if (q != null) {
                p.sendSystemMessage(requestLine(mgr, q,
                    "The Merchant is in " + VillageAudience.inName(mgr) + " and still wants "));
            }
        }
    }

    /** Every 200 ticks: greets joined players, reminds villages of an open
     *  request, and makes a new request when a new merchant is in. */
    static void tick(MinecraftServer s) {
        // Runs only on every 200th tick and only with both reputation and requests on; login
        // greetings wait while requests are off.
        if (++ticks % 200 != 0 || !on() || !Config.on(Config.MERCHANT_REQUESTS_ON)) return;
        if (!joined.isEmpty()) {
            // Works on a copy, so a login during the loop can't disturb the iteration.
            for (UUID id : new ArrayList<>(joined)) {
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                if (p != null) tellJoined(p);
            }
            // The whole set is cleared, including players who left before their turn, so each
            // login is greeted at most once.
            joined.clear();
        }
        for (VillageManager mgr : VillageManagerRegistry.get(s).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null) continue;
            VisitorEntity m = merchant(level, mgr);
            // Nothing happens for villages without a live merchant; their last request stays
            // stored.
            if (m == null) continue;
            Rec r = rec(mgr);
            if (r == null) continue;
            // The stored request is this merchant's, done or not, so no new one is made during his
            // visit.
            if (r.request != null && m.getUUID().equals(r.request.merchant)) {
                // 1200 ticks per real minute; 0 minutes turns reminders off.
                int every = Config.MERCHANT_REMIND_MINUTES.get() * 1200;
                long now = level.getGameTime();
                if (!r.request.done && every > 0
                        && now - remindedAt.getOrDefault(mgr.getVillageId(), now) >= every) {
                    remindedAt.put(mgr.getVillageId(), now);
                    VillageAudience.routine(s, mgr, requestLine(mgr, r.request,
                        "Reminder: the Merchant is still in " + VillageAudience.inName(mgr) + " and wants "));
                    continue;
                }
                // Starts the clock the first time this merchant's request is seen, without
                // resetting a running one.
                remindedAt.putIfAbsent(mgr.getVillageId(), now);
                continue;
            }
            // A new request restarts the reminder clock, so the first reminder comes a full
            // interval after the announcement.
            remindedAt.put(mgr.getVillageId(), level.getGameTime());
            List<Request> pool = pool();
            if (pool.isEmpty()) continue;
            // each merchant picks by his own uuid, avoiding the last request's item
            int pick = new Random(m.getUUID().getLeastSignificantBits()).nextInt(pool.size());
            // Avoids repeating the previous item: in a pool of 22, a pick of 21 that matches the
            // last item moves to (21 + 1) % 22 = 0. With one item, a repeat is allowed.
            if (pool.size() > 1 && r.request != null && pool.get(pick).item == r.request.item) {
                pick = (pick + 1) % pool.size();
            }
            Request q = pool.get(pick);
            // A fresh Request stamped with this merchant's uuid; the stamp is what openRequest()
            // matches against.
            Request mine = new Request();
            mine.merchant = m.getUUID();
            mine.item = q.item;
            mine.count = q.count;
            // The pay is fixed when the request is made; later market changes don't alter it.
            mine.pay = payFor(q.item, q.count);
            mine.xp = Config.MERCHANT_REQUEST_XP.get();
            // Replaces any earlier request, done or not, from a previous merchant.
            r.request = mine;
            data().setDirty();
            MerchantLedger.request(mgr, m, describe(mine), null);
            VillageAudience.routine(s, mgr, requestLine(mgr, mine,
                "The Merchant is in " + VillageAudience.inName(mgr) + " and wants "));
            Log.info("Merchant: asked " + VillageAudience.name(mgr) + " for " + describe(mine)
                + " (pays " + mine.pay + ")");
        }
    }

    private static MutableComponent requestLine(VillageManager mgr, Request q, String lead) {
        // The pay is shown as "emerald" when it is 1 and "emeralds" otherwise.
        return Component.literal(lead + describe(q) + ": he'll pay " + q.pay + " emerald"
                + (q.pay == 1 ? "" : "s") + " into Storage and think better of the village. ")
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal("[Hand it over]")
                .withStyle(st -> st.withColor(ChatFormatting.AQUA).withUnderlined(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village merchant handover"))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(
                        "From your inventory first, then (owner and officers) the village's Storage. Stand in the village.")))));
    }

    // -- Handing it over ----------------------------------------------------------

    /** A player hands the request over: from their inventory first, then
     *  (owner and officers only) from the village's Storage. */
    static int handOver(ServerPlayer p) {
        // Checks run in order (near a village, belongs to it, open request, merchant within
        // reach), and nothing is taken unless all pass.
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!RaidPresence.belongs(mgr, p)) {
            p.sendSystemMessage(Component.literal("Only " + VillageAudience.inName(mgr) + "'s people can do that.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = p.serverLevel();
        Request q = openRequest(mgr, level);
        if (q == null) {
            p.sendSystemMessage(Component.literal("The Merchant isn't asking " + VillageAudience.inName(mgr)
                + " for anything right now.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        VisitorEntity m = merchant(level, mgr);
        // 576 is 24 squared, compared with the squared distance.
        if (m == null || m.distanceToSqr(p) > 576.0) {
            p.sendSystemMessage(Component.literal("Go to the Merchant to hand it over (within 24 blocks).")
                .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        Inventory inv = p.getInventory();
        int mine = 0;
        // Counts only stacks that pass plain(), so damaged, enchanted or foreign-owned copies
        // never count.
        for (int s = 0; s < inv.getContainerSize(); s++) {
            ItemStack st = inv.getItem(s);
            if (plain(st, q.item, mgr)) mine += st.getCount();
        }
        boolean manage = VillagerPanels.mayManage(p, mgr);
        // Storage counts only for players who may manage the village; everyone else must carry the
        // full amount.
        int stored = manage ? VillageStock.countOwn(level, mgr, q.item) : 0;
        // For example, a request for 64 with 40 carried and 30 stored goes ahead, while 40 carried
        // with no Storage access stops here.
        if (mine + stored < q.count) {
            p.sendSystemMessage(Component.literal("He wants " + describe(q) + ". You have " + mine
                + " of the village's own" + (manage ? " and Storage has " + stored
                    : " (only the owner and officers can hand over from Storage)")
                + ". Only items made or bought by " + VillageAudience.inName(mgr)
                + " count, as when selling to him.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        int need = q.count;
        // Carried items are used first, slot by slot, until the count is met.
        for (int s = 0; s < inv.getContainerSize() && need > 0; s++) {
            ItemStack st = inv.getItem(s);
            if (plain(st, q.item, mgr)) {
                int n = Math.min(need, st.getCount());
                st.shrink(n);
                need -= n;
            }
        }
        inv.setChanged();
        // For the example above, 40 come from the player and the other 24 from Storage.
        int fromYou = q.count - need;
        int fromStorage = need;
        if (need > 0) VillageStock.takeOwn(level, mgr, q.item, need);
        // The request is marked done before payment, so openRequest() hides it from here on.
        q.done = true;
        // The emeralds are marked as the village's own before they go into Storage.
        ItemStack pay = VillageItemOwnership.produce(new ItemStack(Items.EMERALD, q.pay), mgr);
        ItemStack left = VillageStock.put(level, mgr, pay);
        // Whatever Storage can't hold goes to the player's inventory, and any overflow from that
        // is dropped at their feet.
        if (!left.isEmpty() && !inv.add(left)) p.drop(left, false);
        MerchantLedger.request(mgr, m, describe(q), p.getGameProfile().getName());
        // The reputation goes to both the village and this player's standing; the level-up result
        // is announced after the hand-over message.
        boolean up = add(mgr, p, q.xp);
        try { Standing.merchantRequest(mgr, p); }
        catch (RuntimeException e) { Log.info("Standing: " + e); }
        data().setDirty();
        level.playSound(null, m.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, m.getX(), m.getY() + 1.6, m.getZ(), 8, 0.4, 0.4, 0.4, 0.0);
        // The source note is empty when everything was carried, says "from Storage" when nothing
        // was, and gives both counts when mixed.
        String source = fromStorage == 0 ? ""
            : fromYou == 0 ? " from Storage" : " (" + fromYou + " carried, " + fromStorage + " from Storage)";
        VillageAudience.routine(p.server, mgr, Component.literal(
            p.getGameProfile().getName() + " handed the Merchant " + describe(q) + source
            + ": " + q.pay + " emerald" + (q.pay == 1 ? "" : "s") + (left.isEmpty() ? " in Storage"
                : " (Storage was full, so to " + p.getGameProfile().getName() + ")")
            + ", and the Merchant thinks better of " + VillageAudience.inName(mgr) + ".")
            .withStyle(ChatFormatting.GREEN));
        if (up) levelledUp(m, mgr, p);
        Log.info("Merchant: " + p.getGameProfile().getName() + " handed over " + describe(q) + " for "
            + VillageAudience.inName(mgr) + " (" + fromYou + " carried, " + fromStorage + " from Storage; +"
            + q.pay + " emeralds, +" + q.xp + " reputation)");
        return 1;
    }

    /** A Tradesman hands the request over from his own inventory and Storage.
     *  Returns the item still needed when there isn't enough, else null. */
    static Item tradesmanRequest(VillageManager mgr, ServerLevel level, NpcEntity npc) {
        // Returns null whenever there is nothing to do (features off, no open request, no
        // merchant), so null means either done or not applicable.
        if (!on() || !Config.on(Config.MERCHANT_REQUESTS_ON) || !Config.on(Config.MERCHANT_TRADESMAN_HANDS)) return null;
        Request q = openRequest(mgr, level);
        if (q == null) return null;
        VisitorEntity m = merchant(level, mgr);
        if (m == null) return null;
        InventoryManager inv = npc.getInventory();
        int carried = 0;
        // Only the first 27 slots of the Tradesman's inventory are searched and used.
        for (int s = 0; s < 27; s++) {
            ItemStack st = inv.getSlot(s);
            if (plain(st, q.item, mgr)) carried += st.getCount();
        }
        int stored = VillageStock.countOwn(level, mgr, q.item);
        // When short, nothing is taken and the requested item is returned.
        if (carried + stored < q.count) return q.item;
        int need = q.count;
        for (int s = 0; s < 27 && need > 0; s++) {
            ItemStack st = inv.getSlot(s);
            if (plain(st, q.item, mgr)) {
                int n = Math.min(need, st.getCount());
                st.shrink(n);
                need -= n;
            }
        }
        // The shortfall comes from Storage, which was counted above without the manager check a
        // player needs.
        if (need > 0) VillageStock.takeOwn(level, mgr, q.item, need);
        q.done = true;
        ItemStack pay = VillageItemOwnership.produce(new ItemStack(Items.EMERALD, q.pay), mgr);
        ItemStack left = VillageStock.put(level, mgr, pay);
        // Emeralds that fit neither Storage nor his inventory are dropped at his position.
        if (!left.isEmpty() && !inv.addItem(left)) npc.spawnAtLocation(left);
        String who = npc.getName().getString();
        MerchantLedger.request(mgr, m, describe(q), who + " (Tradesman)");
        // There is no player, so only the village score rises and no standing changes.
        boolean up = add(mgr, null, q.xp);
        data().setDirty();
        level.playSound(null, m.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, m.getX(), m.getY() + 1.6, m.getZ(), 8, 0.4, 0.4, 0.4, 0.0);
        VillageAudience.routine(level.getServer(), mgr, Component.literal(
            who + ", the Tradesman, handed the Merchant " + describe(q) + ": " + q.pay
            + " emerald" + (q.pay == 1 ? "" : "s") + " for " + VillageAudience.inName(mgr)
            + ", and the Merchant thinks better of it.").withStyle(ChatFormatting.GREEN));
        if (up) levelledUp(m, mgr, null);
        Log.info("Merchant: the Tradesman " + who + " handed over " + describe(q) + " for "
            + VillageAudience.inName(mgr) + " (+" + q.pay + " emeralds, +" + q.xp + " reputation)");
        return null;
    }

    /** An undamaged, unenchanted stack of the item that the village may trade. */
    private static boolean plain(ItemStack st, Item item, VillageManager mgr) {
        // Rejects the wrong item, enchanted or damaged stacks, and then asks the ownership rules
        // whether the village may trade it.
        if (!st.is(item) || st.isEnchanted() || st.isDamaged()) return false;
        // A failure in the ownership check counts as not tradeable.
        try { return VillageItemOwnership.mayTrade(st, mgr); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    static void levelledUp(Entity trader, VillageManager mgr, ServerPlayer buyer) {
        // Read after the gain, so this is the new level.
        int l = level(mgr);
        // Particles and sound play only when a trader on a server level is given.
        if (trader != null && trader.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, trader.getX(), trader.getY() + 1.6, trader.getZ(), 12,
                0.5, 0.5, 0.5, 0.0);
            level.playSound(null, trader.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL,
                1.0F, 1.0F);
        }
        String name = SupplyTrade.LEVEL_NAMES[l - 1];
        Component msg = Component.literal("The Merchant now trades with " + VillageAudience.inName(mgr) + " at "
            + name + ": " + perkText(l) + ".").withStyle(ChatFormatting.GOLD);
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> told = s == null ? List.of() : VillageAudience.routine(s, mgr, msg);
        // The buyer gets the message directly only if the routine village broadcast did not
        // already reach them.
        if (buyer != null && !told.contains(buyer)) buyer.sendSystemMessage(msg);
        Log.info("Merchant: " + VillageAudience.name(mgr) + " reached " + name);
    }

    // -- Commands -------------------------------------------------------------------

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Operator-only (permission level 2) subcommands that set the village level or the
        // caller's own standing.
        LiteralArgumentBuilder<CommandSourceStack> setLevel = Commands.literal("setlevel")
            .requires(s -> s.hasPermission(2));
        for (int i = 0; i < SupplyTrade.LEVEL_NAMES.length; i++) {
            // Copied into a local for the lambda, so each subcommand keeps its own level.
            int level = i + 1;
            // Each subcommand is the level name in lower case.
            setLevel.then(Commands.literal(SupplyTrade.LEVEL_NAMES[i].toLowerCase())
                .executes(c -> setLevel(c.getSource().getPlayerOrException(), level)));
        }
        LiteralArgumentBuilder<CommandSourceStack> setStanding = Commands.literal("setstanding")
            .requires(s -> s.hasPermission(2));
        for (int i = 0; i < STANDING.length; i++) {
            int standing = i;
            setStanding.then(Commands.literal(STANDING[i].toLowerCase())
                .executes(c -> setStanding(c.getSource().getPlayerOrException(), standing)));
        }
        d.register(Commands.literal("village")
            .then(Commands.literal("merchant")
                .requires(s -> on())
                .executes(c -> info(c.getSource().getPlayerOrException()))
                .then(Commands.literal("handover")
                    .executes(c -> handOver(c.getSource().getPlayerOrException())))
                .then(setLevel)
                .then(setStanding)));
    }

    private static int setLevel(ServerPlayer p, int level) {
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Rec r = rec(mgr);
        if (r == null) {
            p.sendSystemMessage(Component.literal("Lasting reputation is off ([merchant] lasting_reputation).")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Sets the score to the exact threshold of the chosen level: level 1 gives 0 and level k
        // gives LEVEL_XP[k-2], so level 3 gets the second threshold. Player standings are left as
        // they are.
        r.xp = level == 1 ? 0 : SupplyTrade.LEVEL_XP[level - 2];
        data().setDirty();
        Log.info("Merchant: " + p.getGameProfile().getName() + " set " + VillageAudience.name(mgr) + " to "
            + SupplyTrade.LEVEL_NAMES[level - 1] + " (" + r.xp + " xp)");
        p.sendSystemMessage(Component.literal(VillageAudience.startName(mgr) + " is now "
            + SupplyTrade.LEVEL_NAMES[level - 1] + " with the Merchant (" + r.xp
            + " reputation). Lot sizes change straight away (reopen his menu); a longer stay starts with his next visit.")
            .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int setStanding(ServerPlayer p, int standing) {
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Rec r = rec(mgr);
        if (r == null) {
            p.sendSystemMessage(Component.literal("Lasting reputation is off ([merchant] lasting_reputation).")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The score is set to the exact threshold of the chosen standing, so Stranger is 0.
        int xp = standing == 0 ? 0
            : standing == 1 ? Config.MERCHANT_FAMILIAR_XP.get() : Config.MERCHANT_TRUSTED_XP.get();
        // Only the caller's own score changes; the village score is untouched.
        r.players.put(p.getUUID(), xp);
        data().setDirty();
        p.sendSystemMessage(Component.literal("You're now " + STANDING[standing] + " with the Merchant in "
            + VillageAudience.inName(mgr) + " (" + xp + "): " + standingPerk(standing) + ".")
            .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int info(ServerPlayer p) {
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Rec r = rec(mgr);
        // Nothing is shown when reputation is off.
        if (r == null) return 0;
        int l = levelOf(r.xp);
        p.sendSystemMessage(Component.literal("The Merchant and " + VillageAudience.inName(mgr))
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // LEVEL_XP[l-1] is the threshold for the level after l; at the top level it is -1, and the
        // line says "the highest" instead.
        int next = l <= SupplyTrade.LEVEL_XP.length ? SupplyTrade.LEVEL_XP[l - 1] : -1;
        p.sendSystemMessage(Component.literal("Level: " + SupplyTrade.LEVEL_NAMES[l - 1] + " (" + r.xp
            + (next > 0 ? " / " + next + " to " + SupplyTrade.LEVEL_NAMES[l] : ", the highest") + "), "
            + resetText() + ".").withStyle(ChatFormatting.WHITE));
        // Levels 2-5 are marked reached or not, and each shows its perk text.
        for (int i = 2; i <= 5; i++) {
            p.sendSystemMessage(Component.literal((i <= l ? "  \u2714 " : "  \u2718 ") + SupplyTrade.LEVEL_NAMES[i - 1]
                + ": " + perkText(i)).withStyle(i <= l ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        int px = r.players.getOrDefault(p.getUUID(), 0);
        int st = standing(px);
        // The next standing's threshold, or -1 when the player is already Trusted.
        int to = st == 0 ? Config.MERCHANT_FAMILIAR_XP.get()
               : st == 1 ? Config.MERCHANT_TRUSTED_XP.get() : -1;
        p.sendSystemMessage(Component.literal("You: " + STANDING[st] + " (" + px
            + (to > 0 ? " / " + to + " to " + STANDING[st + 1] : "") + "): " + standingPerk(st) + ".")
            .withStyle(ChatFormatting.AQUA));
        // An open request shows the clickable line; a fulfilled request from the current merchant
        // shows a note; anything else falls to the last message.
        Request q = openRequest(mgr, p.serverLevel());
        if (q != null) {
            p.sendSystemMessage(requestLine(mgr, q, "He wants "));
        } else if (r.request != null && r.request.done && merchant(p.serverLevel(), mgr) != null
                && merchant(p.serverLevel(), mgr).getUUID().equals(r.request.merchant)) {
            p.sendSystemMessage(Component.literal("This visit's request (" + describe(r.request)
                + ") has been handed over.").withStyle(ChatFormatting.GRAY));
        } else {
            p.sendSystemMessage(Component.literal("The Merchant isn't in the village right now.")
                .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /** The same overview as the info command, as formatted lines. */
    static List<String> details(VillageManager mgr, ServerPlayer p) {
        // The same content as info() but as strings with section-sign colour codes; the list is
        // empty when reputation is off.
        List<String> out = new ArrayList<>();
        Rec r = rec(mgr);
        if (r == null || !on()) return out;
        int l = levelOf(r.xp);
        int next = l <= SupplyTrade.LEVEL_XP.length ? SupplyTrade.LEVEL_XP[l - 1] : -1;
        out.add("\u00a76\u00a7lThe Merchant and " + VillageAudience.inName(mgr));
        out.add("\u00a7f" + SupplyTrade.LEVEL_NAMES[l - 1] + " (" + r.xp
            + (next > 0 ? " / " + next + " to " + SupplyTrade.LEVEL_NAMES[l] : ", the highest") + ")");
        // resetText() begins in lower case for use mid-sentence, so its first letter is raised
        // here.
        out.add("\u00a77" + Character.toUpperCase(resetText().charAt(0)) + resetText().substring(1));
        for (int i = 2; i <= 5; i++) {
            out.add((i <= l ? "\u00a7a\u2714 " : "\u00a78\u2718 ") + SupplyTrade.LEVEL_NAMES[i - 1] + ": "
                + perkText(i));
        }
        // With no player, the personal line shows a score of 0 (Stranger).
        int px = p == null ? 0 : r.players.getOrDefault(p.getUUID(), 0);
        int st = standing(px);
        int to = st == 0 ? Config.MERCHANT_FAMILIAR_XP.get()
               : st == 1 ? Config.MERCHANT_TRUSTED_XP.get() : -1;
        out.add("\u00a7bYou: " + STANDING[st] + " (" + px + (to > 0 ? " / " + to + " to " + STANDING[st + 1] : "")
            + "): " + standingPerk(st));
        return out;
    }

    static String shortStatus(VillageManager mgr, ServerPlayer p) {
        // Gives the reset text plus the player's total personal discount, which is left out when
        // it is 0.
        int off = personalOff(mgr, p);
        return resetText() + (off > 0 ? ". You: " + off + "% off" : "");
    }
}
