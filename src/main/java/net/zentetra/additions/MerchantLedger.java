/*
 * Records per-town merchant visits in world save data and turns them into a ledger page. Each
 * recorder (bought, rep, bedTaken, request, sold, paid) finds or starts a Visit through visit(),
 * adds to its counts, then calls touched() to refresh the standing and mark the save dirty. Visits
 * live in Data, one list per village id, oldest first and trimmed to the configured count. Data is
 * fetched from the running server on every call, so nothing is recorded while no server is
 * running. view() reads the same lists back newest first, and only visits of the current reset
 * period count toward the summary.
 */
package net.zentetra.additions;

import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.visitors.MerchantPricing;
import com.alex.test.village.visitors.MerchantTransactions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The journal of what the merchants do in town: bought, sold and paid, requests
 * made and handed over, the bed taken. Kept for the last few visits in each town
 * and shown when you look at a merchant.
 */
final class MerchantLedger {
    private MerchantLedger() {}

    /**
     * Both the supplies switch and the ledger switch must be on. Every recording and viewing path
     * checks this first, so turning either off stops new entries but leaves the stored ones in
     * place.
     */
    static boolean on() {
        return Config.on(Config.SUPPLIES_ON) && Config.on(Config.MERCHANT_LEDGER);
    }

    /**
     * One merchant's stay in a town, added to by many events. The sold and bought maps keep
     * first-seen order, which is the order the page lists them in.
     */
    static final class Visit {
        UUID trader; // null when the merchant couldn't be identified
        boolean merchant; // false = wandering trader
        long startMs;
        long day; // in-game day the visit began
        long period; // the reset period the visit began in
        final Map<String, Integer> sold = new LinkedHashMap<>(); // item -> count sold to the market
        final Map<String, Integer> bought = new LinkedHashMap<>(); // what he sold us -> count
        int earned; // emeralds the market paid this visit
        int spent; // emeralds paid for what he sold us
        int rep; // reputation gained/lost
        String request = ""; // what he asked for, "" none this visit
        String requestBy = ""; // who handed it over, "" not done
        int levelAfter = 1; // his standing then
        int bedLost; // reputation lost to his bed being taken
        String bedBy = ""; // who did it
    }

    /** Per-save journal: village -> its merchant visits, oldest first. */
    static final class Data extends SavedData {
        /**
         * Keyed by village id. Each list is appended by visit() and trimmed from the front, so
         * index 0 is always the oldest kept visit.
         */
        final Map<UUID, List<Visit>> villages = new HashMap<>();

        /**
         * Kept once per save on the overworld's data storage under a fixed name. When absent it is
         * created empty by Data::new; otherwise it is read through load.
         */
        static Data get(net.minecraft.server.MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null),
                    "zentetra_additions_merchant_ledger");
        }

        /**
         * Writes one compound per village, with its visits in list order. A null trader is left
         * out, and the bed fields are written only when some reputation was lost; load reads their
         * absence back as 0 and empty, so the round trip gives the same visit.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            ListTag out = new ListTag();
            for (Map.Entry<UUID, List<Visit>> e : villages.entrySet()) {
                CompoundTag vt = new CompoundTag();
                vt.putUUID("village", e.getKey());
                ListTag visits = new ListTag();
                for (Visit v : e.getValue()) {
                    CompoundTag t = new CompoundTag();
                    if (v.trader != null) {
                        t.putUUID("trader", v.trader);
                    }
                    t.putBoolean("merchant", v.merchant);
                    t.putLong("start", v.startMs);
                    t.putLong("day", v.day);
                    t.putLong("period", v.period);
                    t.put("sold", counts(v.sold));
                    t.put("bought", counts(v.bought));
                    t.putInt("earned", v.earned);
                    t.putInt("spent", v.spent);
                    t.putInt("rep", v.rep);
                    t.putString("request", v.request);
                    t.putString("request_by", v.requestBy);
                    t.putInt("level", v.levelAfter);
                    if (v.bedLost > 0) {
                        t.putInt("bed_lost", v.bedLost);
                        t.putString("bed_by", v.bedBy);
                    }
                    visits.add(t);
                }
                vt.put("visits", visits);
                out.add(vt);
            }
            tag.put("villages", out);
            return tag;
        }

        /**
         * Each count is stored as a "key=count" string, e.g. minecraft:wheat with 12 becomes
         * "minecraft:wheat=12".
         */
        private static ListTag counts(Map<String, Integer> m) {
            ListTag l = new ListTag();
            for (Map.Entry<String, Integer> e : m.entrySet()) {
                l.add(StringTag.valueOf(e.getKey() + "=" + e.getValue()));
            }
            return l;
        }

        /**
         * Splits at the last '=' so a key that itself contains '=' still parses. Strings with no
         * '=' or an empty key (eq <= 0), and counts that aren't integers, are skipped rather than
         * failing the load.
         */
        private static void counts(ListTag l, Map<String, Integer> into) {
            for (Tag t : l) {
                String s = t.getAsString();
                int eq = s.lastIndexOf('=');
                if (eq <= 0) {
                    continue;
                }
                try {
                    into.put(s.substring(0, eq), Integer.parseInt(s.substring(eq + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        /**
         * Missing tags read back as 0, false or empty. Each village is read inside its own try, so
         * a village whose entry throws is dropped alone.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider r) {
            Data d = new Data();
            for (Tag x : tag.getList("villages", Tag.TAG_COMPOUND)) {
                try {
                    CompoundTag vt = (CompoundTag) x;
                    List<Visit> list = new ArrayList<>();
                    for (Tag y : vt.getList("visits", Tag.TAG_COMPOUND)) {
                        CompoundTag t = (CompoundTag) y;
                        Visit v = new Visit();
                        if (t.hasUUID("trader")) {
                            v.trader = t.getUUID("trader");
                        }
                        v.merchant = t.getBoolean("merchant");
                        v.startMs = t.getLong("start");
                        v.day = t.getLong("day");
                        v.period = t.getLong("period");
                        counts(t.getList("sold", Tag.TAG_STRING), v.sold);
                        counts(t.getList("bought", Tag.TAG_STRING), v.bought);
                        v.earned = t.getInt("earned");
                        v.spent = t.getInt("spent");
                        v.rep = t.getInt("rep");
                        v.request = t.getString("request");
                        v.requestBy = t.getString("request_by");
                        // A missing level reads as 0, and raising it to 1 keeps the level-name
                        // lookup in entry() at index 0 or above.
                        v.levelAfter = Math.max(1, t.getInt("level"));
                        v.bedLost = t.getInt("bed_lost");
                        v.bedBy = t.getString("bed_by");
                        list.add(v);
                    }
                    d.villages.put(vt.getUUID("village"), list);
                } catch (RuntimeException ignored) {
                    // a damaged village page should not take the rest with it
                }
            }
            return d;
        }
    }

    /**
     * Null when no server is running, which turns every recorder into a no-op.
     */
    private static Data data() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? null : Data.get(s);
    }

    // --- visits ----------------------------------------------------------------

    /** The visit a trader's trade belongs to, created on his first trade in town. */
    static Visit visit(VillageManager mgr, Entity trader) {
        // Wandering traders are turned away here, so only other entities, or a null one, reach a
        // visit. A null entity goes on with a null id and may join today's latest visit.
        if (!on() || mgr == null || trader instanceof WanderingTrader) {
            return null;
        }
        return visit(mgr, trader == null ? null : trader.getUUID(), !(trader instanceof WanderingTrader));
    }

    /**
     * Matches by trader id across every kept visit in the town, oldest first, so a merchant
     * already in a kept visit keeps adding to that one. With no id, the last visit is reused only
     * if it is a merchant visit begun on the same in-game day. Otherwise a new visit is appended
     * with its start time, day, reset period and current standing. The list is then trimmed from
     * the front to the configured size, e.g. with a limit of 5 a sixth visit drops the oldest.
     */
    private static Visit visit(VillageManager mgr, UUID trader, boolean merchant) {
        Data d = data();
        if (d == null) {
            return null;
        }
        List<Visit> list = d.villages.computeIfAbsent(mgr.getVillageId(), k -> new ArrayList<>());
        for (Visit v : list) {
            // the same trader seen before
            if (trader != null && trader.equals(v.trader)) {
                return v;
            }
        }
        // trades without an id join today's latest merchant visit
        if (trader == null && !list.isEmpty()) {
            Visit last = list.get(list.size() - 1);
            if (last.merchant && last.day == day(mgr)) {
                return last;
            }
        }
        Visit v = new Visit();
        v.trader = trader;
        v.merchant = merchant;
        v.startMs = System.currentTimeMillis();
        v.day = day(mgr);
        v.period = MerchantRep.period(MerchantRep.today());
        v.levelAfter = MerchantRep.on() ? MerchantRep.level(mgr) : 1;
        list.add(v);
        int max = Config.MERCHANT_LEDGER_VISITS.get();
        while (list.size() > max) {
            list.remove(0);
        }
        d.setDirty();
        return v;
    }

    /**
     * In-game day counted from 1: a day time of 50,000 gives 50,000 / 24,000 = 2, plus 1, so day
     * 3. A manager without a level reports day 0.
     */
    private static long day(VillageManager mgr) {
        ServerLevel l = mgr.getLevel();
        return l == null ? 0 : l.getDayTime() / 24_000L + 1;
    }

    /**
     * Called after every change. When reputation is on it refreshes the recorded standing, so the
     * page shows the level reached after the latest event; it also marks the save dirty.
     */
    private static void touched(VillageManager mgr, Visit v) {
        if (MerchantRep.on()) {
            v.levelAfter = MerchantRep.level(mgr);
        }
        Data d = data();
        if (d != null) {
            d.setDirty();
        }
    }

    // --- what happened --------------------------------------------------------

    /** He sold the player something. */
    static void bought(VillageManager mgr, Entity trader, ItemStack stack, int price) {
        // The stack's count is merged under its registry id, so buying 3 and then 2 of the same
        // item records 5. The price is added to spent as given.
        Visit v = visit(mgr, trader);
        if (v == null || stack.isEmpty()) {
            return;
        }
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        v.bought.merge(key, stack.getCount(), Integer::sum);
        v.spent += price;
        touched(mgr, v);
    }

    /** Reputation changed, with trader context when known. */
    static void rep(VillageManager mgr, Entity trader, int n) {
        // With no trader entity, the change goes to the town's latest visit, whoever it belongs
        // to. A change of 0 is ignored.
        if (n == 0) {
            return;
        }
        Visit v = trader != null ? visit(mgr, trader) : latest(mgr);
        if (v == null) {
            return;
        }
        v.rep += n;
        touched(mgr, v);
    }

    /** His bed taken: that much reputation lost for this visit. */
    static void bedTaken(VillageManager mgr, int lost, String by) {
        // Goes to the latest visit. The loss is taken off rep and also kept in bedLost, so entry()
        // can list it on its own line and add it back when showing the other reputation change.
        Visit v = latest(mgr);
        if (v == null || lost <= 0) {
            return;
        }
        v.rep -= lost;
        v.bedLost += lost;
        if (by != null) {
            v.bedBy = by;
        }
        touched(mgr, v);
    }

    /** A merchant request made, or the one handed over. */
    static void request(VillageManager mgr, Entity merchant, String what, String by) {
        // The request text is replaced on every call. requestBy changes only when a giver is
        // passed, so a later call without one keeps the earlier giver.
        Visit v = visit(mgr, merchant);
        if (v == null) {
            return;
        }
        v.request = what;
        if (by != null) {
            v.requestBy = by;
        }
        touched(mgr, v);
    }

    /**
     * Never creates a visit. It returns the newest visit regardless of trader or day.
     */
    private static Visit latest(VillageManager mgr) {
        Data d = data();
        if (d == null || !on()) {
            return null;
        }
        List<Visit> list = d.villages.get(mgr.getVillageId());
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // --- merchants trading with the market -------------------------------

    /** Lots of an item sold to the town's market, recorded against the merchant in town. */
    static void sold(UUID village, String marketKey, double lots) {
        // Recorded against the merchant open in town, or, when there is none, against today's
        // latest merchant visit through the id-less path in visit().
        if (!on() || village == null || lots <= 0) {
            return;
        }
        net.minecraft.server.MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) {
            return;
        }
        VillageManager mgr = VillageManagerRegistry.get(s).get(village);
        if (mgr == null || mgr.getLevel() == null) {
            return;
        }
        net.minecraft.world.item.Item item = item(marketKey);
        // Lots become items through the item's lot size, e.g. 2.5 lots of an item sold in lots of
        // 16 round to 40. An unknown key counts each lot as one item and is stored under the raw
        // market key, and at least 1 is always recorded.
        int items = (int) Math.round(lots * (item == null ? 1 : lotSize(item)));
        Visit v = visit(mgr, merchantUuid(mgr), true);
        if (v == null) {
            return;
        }
        v.sold.merge(item == null ? marketKey : BuiltInRegistries.ITEM.getKey(item).toString(),
                Math.max(1, items), Integer::sum);
        touched(mgr, v);
    }

    /**
     * Time of the last payment log line. It is static and shared by all towns, so at most one line
     * a minute is logged across the whole server.
     */
    private static long paidLogAt;

    /** The town's market paid out for a sale; recorded against the merchant in town. */
    static void paid(UUID village, int input, int paid) {
        if (!on() || village == null || paid <= 0) {
            return;
        }
        net.minecraft.server.MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) {
            return;
        }
        VillageManager mgr = VillageManagerRegistry.get(s).get(village);
        if (mgr == null || mgr.getLevel() == null) {
            return;
        }
        Visit v = visit(mgr, merchantUuid(mgr), true);
        if (v == null) {
            return;
        }
        v.earned += paid;
        touched(mgr, v);
        // log at most once a minute
        long now = System.currentTimeMillis();
        if (now - paidLogAt > 60_000) {
            paidLogAt = now;
            Log.info("Merchant ledger: market paid " + paid + " (asked " + input + ") to "
                    + VillageAudience.inName(mgr));
        }
    }

    /** The merchant currently open in town, or null when there is none. */
    private static UUID merchantUuid(VillageManager mgr) {
        // Asks the village code for its open merchant. Any runtime or linkage failure there counts
        // as no merchant, and the sale then goes through the id-less path in visit().
        try {
            com.alex.test.entity.visitor.VisitorEntity m =
                    com.alex.test.village.visitors.MerchantTransactions.openMerchant(mgr.getLevel(), mgr);
            return m == null ? null : m.getUUID();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Returns null for a null or unparseable key, an id missing from the item registry, or air.
     * Callers then fall back to the raw key.
     */
    private static Item item(String key) {
        net.minecraft.resources.ResourceLocation id = key == null ? null : ResourceLocation.tryParse(key);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return null;
        }
        Item i = BuiltInRegistries.ITEM.get(id);
        return i == net.minecraft.world.item.Items.AIR ? null : i;
    }

    /**
     * A lot size below 1, or a failing lookup, counts as 1, so a positive number of lots never
     * becomes a zero multiplier in sold().
     */
    private static int lotSize(Item item) {
        try {
            return Math.max(1, com.alex.test.village.visitors.MerchantPricing.lotSize(item));
        } catch (RuntimeException | LinkageError e) {
            return 1;
        }
    }

    // --- the book -------------------------------------------------------------

    /** One visit on the page. */
    record Entry(ItemStack icon, String heading, String amount, List<String> lines) {}

    /**
     * Holds the page title, the summary for the current reset period, and the entries with the
     * newest first.
     */
    record View(String title, String summary, List<Entry> entries) {}

    /**
     * Gives the full weekday, the day and the month name in the JVM's default locale; entry()
     * applies it in the system time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEEE d MMMM");

    /** The ledger page of this visitor's town, or null when off, not a visitor or no town. */
    static View view(ServerPlayer p, Entity trader) {
        // Only visitor entities open a ledger. The town comes from SupplyTrade.villageFor, and
        // when it finds none the result is null.
        if (!on() || !(trader instanceof VisitorEntity)) {
            return null;
        }
        VillageManager mgr = SupplyTrade.villageFor(p, trader);
        if (mgr == null) {
            return null;
        }
        Data d = data();
        List<Visit> list = d == null ? null : d.villages.get(mgr.getVillageId());
        List<Entry> entries = new ArrayList<>();
        long period = MerchantRep.period(MerchantRep.today());
        int earnedNow = 0;
        int spentNow = 0;
        int repNow = 0;
        if (list != null) {
            // Walks newest first, so the page reads newest at the top. Every kept visit is listed,
            // but only visits begun in the current reset period add to the totals. An entry is
            // marked current when its trader id matches the entity being looked at.
            for (int i = list.size() - 1; i >= 0; i--) {
                Visit v = list.get(i);
                if (v.period == period) {
                    earnedNow += v.earned;
                    spentNow += v.spent;
                    repNow += v.rep;
                }
                entries.add(entry(v, trader.getUUID().equals(v.trader)));
            }
        }
        String name = VillageAudience.name(mgr);
        String summary;
        // With reputation on, the summary names the current level and the reset text, and its
        // wording changes while the period is 0. Otherwise it shows only the emerald totals.
        if (MerchantRep.on()) {
            int lvl = MerchantRep.level(mgr);
            summary = SupplyTrade.LEVEL_NAMES[lvl - 1] + ", " + MerchantRep.resetText() + ". "
                    + (MerchantRep.period(MerchantRep.today()) == 0 ? "So far: " : "Since the last reset: ")
                    + "earned " + earnedNow + ", spent " + spentNow + " emeralds, reputation "
                    + (repNow < 0 ? "" : "+") + repNow + ".";
        } else {
            summary = "Earned +" + earnedNow + ", spent -" + spentNow + " emeralds";
        }
        return new View("Ledger: " + name, summary, entries);
    }

    private static Entry entry(Visit v, boolean current) {
        // The start time is shown as a date in the system time zone, followed by the in-game day.
        String when = Instant.ofEpochMilli(v.startMs).atZone(ZoneId.systemDefault()).toLocalDate().format(DATE);
        String heading = (v.merchant ? "Merchant" : "Wandering Trader") + ", " + when + " (day " + v.day + ")"
                + (current ? ", here now" : "");
        // Both sides are shown when both are non-zero, e.g. earned 12 and spent 5 gives "+12 /
        // -5". One side alone gets its sign, and neither gives an empty amount.
        String amount = v.earned > 0 && v.spent > 0 ? "+" + v.earned + " / -" + v.spent
                : v.earned > 0 ? "+" + v.earned : v.spent > 0 ? "-" + v.spent : "";
        List<String> lines = new ArrayList<>();
        if (!v.sold.isEmpty()) {
            lines.add("Sold: " + list(v.sold) + (v.earned > 0 ? " (+" + v.earned + " emeralds)" : ""));
        }
        if (!v.bought.isEmpty()) {
            lines.add("Bought: " + list(v.bought) + " (-" + v.spent + " emeralds)");
        }
        // An unhanded request reads "still open" only on the visit of the merchant being looked
        // at; older ones read "not handed over".
        if (!v.request.isEmpty()) {
            lines.add("Request: " + v.request + (!v.requestBy.isEmpty()
                    ? ", handed over by " + v.requestBy : current ? ", still open" : ", not handed over"));
        }
        if (v.bedLost > 0) {
            lines.add("His bed was taken" + (v.bedBy.isEmpty() ? "" : " by " + v.bedBy)
                    + ": reputation -" + v.bedLost);
        }
        // rep already has the bed loss taken off, so adding it back shows the other changes alone.
        // Sales worth +4 and a bed loss of 3 leave rep at 1, which shows +4 here and -3 on the bed
        // line. levelAfter is capped at 5 before the level names are indexed.
        int gained = v.rep + v.bedLost;
        if (gained != 0) {
            lines.add("Reputation " + (gained < 0 ? "" : "+") + gained
                    + (MerchantRep.on() ? ", reaching " + SupplyTrade.LEVEL_NAMES[Math.min(5, v.levelAfter) - 1] : ""));
        }
        if (lines.isEmpty()) {
            lines.add("Nothing traded.");
        }
        // The icon is an emerald for merchant visits and a lead for wandering traders.
        return new Entry(new ItemStack(v.merchant ? Items.EMERALD : Items.LEAD),
                heading, amount, lines);
    }

    /**
     * Lists at most six entries in insertion order, then counts the rest, so eight items give six
     * names and " and 2 more". Known items show their display name and others the raw key, each
     * followed by its count.
     */
    private static String list(Map<String, Integer> m) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (shown == 6) {
                sb.append(" and ").append(m.size() - shown).append(" more");
                break;
            }
            if (shown > 0) {
                sb.append(", ");
            }
            Item item = item(e.getKey());
            sb.append(item == null ? e.getKey() : new ItemStack(item).getHoverName().getString())
                    .append(" x").append(e.getValue());
            shown++;
        }
        return sb.toString();
    }
}
