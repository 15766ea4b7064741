/*
 * Keeps a per-village ledger in the overworld's saved data and turns it into a written book. Event
 * hooks and tick passes (tick, onDeath, recordAway, ate, courier) fetch the shared Census through
 * get, find the village's record through of, bump counters and mark the data dirty so save writes
 * them. The of method also closes the open Week into last once it is older than seven real days.
 * book reads the same record together with live village state, lays the text out in pages through
 * split, and give hands the result to a player.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.CaptainAssignmentHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The village census: weekly ledgers of arrivals, deaths, courier work and goods made and used,
 * kept in the save and written out as a book on demand.
 */
public final class Census extends SavedData {
    /**
     * Seven days in milliseconds of wall-clock time, compared against Week.start, so weeks roll
     * over by real time, not by in-game days.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    final Map<UUID, Village> villages = new HashMap<>();
    /**
     * Server ticks since the last census pass; it is reset on reaching 1200 and is not saved, so a
     * restart starts the count again.
     */
    private static int ticks;

    /**
     * One ledger period: start is the wall-clock time it opened, the counters only grow, and made
     * and used are keyed by item id strings kept in key order, which gives goods its alphabetical
     * order among equal counts.
     */
    static final class Week {
        long start = System.currentTimeMillis();
        int arrivals;
        int deaths;
        int courierItems;
        int courierStacks;
        int courierPacked;
        final Map<String, Integer> made = new TreeMap<>();
        final Map<String, Integer> used = new TreeMap<>();
    }

    /**
     * Everything kept about one village: the open week, the week before it (null until the first
     * rollover), the villager ids seen at the last pass, whether that set has been seeded, and the
     * two-day food tally.
     */
    static final class Village {
        Week now = new Week();
        Week last;
        /**
         * Villager ids from the last tick pass, compared against the current list to spot
         * arrivals.
         */
        final Set<UUID> known = new HashSet<>();
        boolean seeded;
        /** Food eaten on the in-game day {@code eatDay}, and on the day before it. */
        long eatDay = -1;
        int eatToday, eatYesterday;

        /** Moves today's count to yesterday when the day changes; a gap of more than a day clears it. */
        void roll(long today) {
            if (eatDay == today) return;
            // Example: eatDay 5 with eatToday 12; on day 6 yesterday becomes 12, but on day 8 it
            // becomes 0 because day 7 went uncounted.
            eatYesterday = eatDay == today - 1 ? eatToday : 0;
            eatToday = 0;
            eatDay = today;
        }
    }

    /** The census data, stored with the overworld. */
    static Census get(MinecraftServer s) {
        // computeIfAbsent loads the stored census through load the first time, or starts an empty
        // one, and returns the same instance afterwards, so every caller shares one object.
        return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Census::new, Census::load, null), "zentetra_additions_census");
    }

    /**
     * Returns the village's record, creating an empty one for an unseen id, and closes the open
     * week once it has run longer than WEEK. Only the latest closed week is kept: if several weeks
     * pass between calls, the stale week still becomes last and the weeks in between never exist.
     * Every read and write goes through here, so rollover happens lazily on access.
     */
    Village of(UUID id) {
        Village v = villages.computeIfAbsent(id, k -> new Village());
        if (System.currentTimeMillis() - v.now.start > WEEK) {
            v.last = v.now;
            v.now = new Week();
            setDirty();
        }
        return v;
    }

    /** Once a minute: counts villagers who joined a village since the last pass. */
    static void tick(MinecraftServer server) {
        // The counter only advances while the census is on, and the pass runs on the 1200th call;
        // at the game's 20 ticks a second that is once a minute.
        if (!Config.on(Config.CENSUS_ON) || ++ticks < 1200) return;
        ticks = 0;
        var data = get(server);
        for (var mgr : VillageManagerRegistry.get(server).all()) {
            var v = data.of(mgr.getVillageId());
            var ids = mgr.getVillagerIds();
            if (!v.seeded) {               // first pass only seeds the known set, so existing villagers are not counted as arrivals
                v.known.addAll(ids);
                v.seeded = true;
                data.setDirty();
                continue;
            }
            // add returns true only for ids not yet known, so each newcomer is counted once.
            for (UUID id : ids) if (v.known.add(id)) { v.now.arrivals++; data.setDirty(); }
            // Dropping ids no longer listed keeps the set in step with the village, but it also
            // means a villager who leaves the list and returns is counted as a new arrival.
            if (v.known.retainAll(ids)) data.setDirty();
        }
    }

    /** Counts the death of a villager belonging to a village. */
    static void onDeath(LivingDeathEvent e) {
        var ent = e.getEntity();
        // Deaths are only counted on the server side, where the census data lives.
        if (ent.level().isClientSide() || ent.getServer() == null) return;
        // Only entities registered under the zentetra namespace are considered.
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(ent.getType()).getNamespace().equals("zentetra")) return;
        for (var mgr : VillageManagerRegistry.get(ent.getServer()).all()) {
            // The death goes to the first village whose villager list holds the entity's id; the
            // return stops it from being counted in any other village.
            if (!mgr.getVillagerIds().contains(ent.getUUID())) continue;
            var data = get(ent.getServer());
            data.of(mgr.getVillageId()).now.deaths++;
            data.setDirty();
            return;
        }
    }

    /** Records what the village made and used while no player was around; food used counts as eaten. */
    public static void recordAway(VillageManager mgr, Map<String, Integer> made, Map<String, Integer> used) {
        // With no level or server there is no saved data to write to, so the figures are dropped.
        var server = mgr.getLevel() == null ? null : mgr.getLevel().getServer();
        if (server == null || !Config.on(Config.CENSUS_ON)) return;
        var data = get(server);
        var w = data.of(mgr.getVillageId()).now;
        // merge adds to an existing count or inserts the item, so repeated reports within one week
        // accumulate.
        made.forEach((k, n) -> w.made.merge(k, n, Integer::sum));
        used.forEach((k, n) -> w.used.merge(k, n, Integer::sum));
        data.setDirty();

        // Food is any used item whose registered item has a food component; ids that fail to parse
        // or are not registered are skipped. Those counts are also passed to ate, so meals eaten
        // while away reach the forecast.
        int food = 0;
        for (var e : used.entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(e.getKey());
            var item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item != null && item.components().has(DataComponents.FOOD)) food += e.getValue();
        }
        if (food > 0) ate(mgr, food);
    }

    /** Adds food items eaten by a village to today's count, read by the food forecast. */
    public static void ate(VillageManager mgr, int items) {
        var level = mgr.getLevel();
        if (level == null || items <= 0 || !Config.on(Config.CENSUS_ON)) return;
        var data = get(level.getServer());
        var v = data.of(mgr.getVillageId());
        // The day index is day time divided by the 24000-tick day; roll must run before the add so
        // the items land on the right day.
        v.roll(level.getDayTime() / 24000L);
        v.eatToday += items;
        data.setDirty();
    }

    /** Records courier work this week: items put away, stacks sorted and chests packed. */
    public static void courier(VillageManager mgr, int items, int stacks, int packed) {
        var level = mgr.getLevel();
        // The zero-sum guard skips calls with nothing to record, and each figure is then clamped
        // at 0. Example: 5 items, -2 stacks and 0 packed pass the guard and add 5, 0 and 0.
        if (level == null || !Config.on(Config.CENSUS_ON) || items + stacks + packed <= 0) return;
        var data = get(level.getServer());
        var w = data.of(mgr.getVillageId()).now;
        w.courierItems += Math.max(0, items);
        w.courierStacks += Math.max(0, stacks);
        w.courierPacked += Math.max(0, packed);
        data.setDirty();
    }

    /** THE FORECAST: how long the village can eat from what it holds.  Based on yesterday's meals
     *  when there were any, otherwise on today's once a quarter of the day has passed, and on a
     *  note that there is not enough to tell yet when neither applies. */
    static List<String> forecast(VillageManager mgr, Village v) {
        var out = new ArrayList<String>();
        var level = mgr.getLevel();
        if (level == null) return out;
        long time = level.getDayTime();
        v.roll(time / 24000L);                 // a new day moves today's count to yesterday first
        // A negative storedFood means the amount is unknown; the storage line and the days
        // estimate are then left out.
        int stored = HungerAlerts.storedFood(mgr);
        if (stored >= 0) out.add("In Storage and the Kitchen: " + stored);
        double perDay = 0;
        String basis = null;
        if (v.eatYesterday > 0) {
            perDay = v.eatYesterday;
            basis = "Eaten yesterday: " + v.eatYesterday;
        } else {
            // part is the share of today already gone, and today's count is scaled up to a full
            // day. Example: at day time 12000 part is 0.5, so 10 items eaten gives 20 a day, and
            // 50 stored lasts 2.5 days. Before a quarter of the day the sample is not used.
            double part = (time % 24000L) / 24000.0;
            if (v.eatToday > 0 && part >= 0.25) {
                perDay = v.eatToday / part;
                basis = "Eaten today so far: " + v.eatToday;
            }
        }
        // With no meals counted there is no rate to divide by, so no number of days is given.
        if (basis == null) {
            out.add("Not enough meals counted yet to tell how long it lasts (try again tomorrow).");
            return out;
        }
        out.add(basis);
        if (stored < 0) return out;            // storage unknown: say nothing about the days
        double days = stored / perDay;
        // Under a day gets a warning line; 10 days or more is rounded to a whole number, otherwise
        // one decimal is shown, with Locale.ROOT keeping the dot as separator.
        out.add(days < 1 ? "§cLasts less than a day!§r"
                : "Lasts about " + (days >= 10 ? "" + Math.round(days) : String.format(Locale.ROOT, "%.1f", days)) + " days");
        out.add("(Minecraft days, at that rate, with no new food.)");
        return out;
    }

    /** Barracks and Captain counts, or null if they can't be read. */
    static String barracks(VillageManager mgr) {
        // Any runtime or linkage failure in the guard code returns null, and book then leaves the
        // line out.
        try {
            int b = CaptainAssignmentHandler.barracksCount(mgr);
            int c = CaptainAssignmentHandler.captainCount(mgr, null);
            // More Captains than Barracks gives 0 open places and reads one per Barracks. Example:
            // 3 Barracks and 1 Captain read room for 2 more.
            int open = Math.max(0, b - c);
            return "Barracks: " + b + "\nCaptains: " + c
                    + (b == 0 ? " (a Captain needs a Barracks)"
                              : open > 0 ? " (room for " + open + " more)" : " (one per Barracks)");
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    private static String couriers(Week w) {
        // Empty when nothing was counted, so the Couriers line is left off the book.
        if (w.courierItems + w.courierStacks + w.courierPacked <= 0) return "";
        return "\nCouriers: " + w.courierItems + " items put away, " + w.courierStacks
                + " stacks sorted, " + w.courierPacked + " chests packed";
    }

    /** Free beds, by the same rule the births use. */
    static List<BlockPos> freeBeds(VillageManager mgr) {
        return Births.freeHouseBeds(mgr);
    }

    static int homeless(VillageManager mgr) {
        int n = 0;
        for (var model : mgr.getVillagers())
            if (mgr.getAssignedBed(model.npcId) == null) n++;
        return n;
    }

    /** The book itself, written fresh from the census at the moment a player asks for it. */
    static ItemStack book(MinecraftServer server, VillageManager mgr) {
        // Goes through of, so opening the book can also roll the week over.
        var v = get(server).of(mgr.getVillageId());
        var pages = new ArrayList<String>();
        int total = 0, children = 0, unknown = 0;
        var jobs = new TreeMap<String, Integer>();
        for (var m : mgr.getVillagers()) {
            total++;
            // A null job counts as away and appears only in total and the away note; children get
            // their own line; everyone else is grouped by shown name, with NONE as Jobless, in the
            // TreeMap's alphabetical order.
            var job = VillageAudience.job(m);
            if (job == null) unknown++;
            else if (job == Profession.CHILD) children++;
            else jobs.merge(job == Profession.NONE ? "Jobless" : job.shownName(), 1, Integer::sum);
        }
        var b = new StringBuilder("\u00a7l" + cap(VillageAudience.name(mgr)) + "\u00a7r\n\n")
                .append("People: ").append(total).append('\n').append("Children: ").append(children).append("\n\nJobs:\n");
        jobs.forEach((j, n) -> b.append(" ").append(j).append(": ").append(n).append('\n'));
        if (unknown > 0) b.append(" (").append(unknown).append(" away, not counted)\n");
        pages.addAll(split(b.toString()));

        String bar = barracks(mgr);
        pages.addAll(split("\u00a7lHomes\u00a7r\n\nFree beds: " + freeBeds(mgr).size()
                + "\nHomeless: " + homeless(mgr) + (bar == null ? "" : "\n" + bar)
                + "\n\n\u00a7lThis week\u00a7r\nNew villagers: " + v.now.arrivals + "\nDeaths: " + v.now.deaths + couriers(v.now)
                + (v.last == null ? "" : "\n\n\u00a7lLast week\u00a7r\nNew villagers: " + v.last.arrivals + "\nDeaths: " + v.last.deaths + couriers(v.last))));

        // How long the stored food lasts at the recent rate of eating.
        List<String> food = forecast(mgr, v);
        if (!food.isEmpty())
            pages.addAll(split("\u00a7lFood\u00a7r\n\n" + String.join("\n", food)));

        // Reasons no babies are being born.
        List<String> noBabies = Births.why(mgr.getLevel(), mgr);
        if (!noBabies.isEmpty())
            pages.addAll(split("\u00a7lWhy no babies\u00a7r\n\n- " + String.join("\n- ", noBabies)));
        pages.addAll(split(goods("Made while you were away this week", v.now.made)));
        pages.addAll(split(goods("Used while you were away this week", v.now.used)));

        // Each page becomes unfiltered literal text; the book gets its title and author,
        // generation 0, and is marked resolved.
        var pagesC = new ArrayList<Filterable<Component>>();
        for (String s : pages) pagesC.add(Filterable.passThrough(Component.literal(s)));
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Village Census"),
                "Town Clerk", 0, pagesC, true));
        return stack;
    }

    /** The twenty largest counts in a ledger, items shown by their display names. */
    private static String goods(String title, Map<String, Integer> counts) {
        var sb = new StringBuilder("\u00a7l" + title + "\u00a7r\n\n");
        // Zero and negative counts are dropped and the rest sorted by count, highest first, and
        // cut to 20; the sort keeps equal counts in the TreeMap's key order.
        var top = counts.entrySet().stream().filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(20).toList();
        if (top.isEmpty()) sb.append("Nothing counted yet.");
        for (var e : top) {
            ResourceLocation id = ResourceLocation.tryParse(e.getKey());
            var item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // Keys naming a registered item show its display name; any other key is shown as it
            // stands.
            sb.append(e.getValue()).append(" ").append(item == null ? e.getKey() : item.getDescription().getString()).append('\n');
        }
        return sb.toString();
    }

    /** Book pages: the text split into pages of at most 13 lines. */
    private static List<String> split(String text) {
        var out = new ArrayList<String>();
        // The -1 limit keeps trailing empty strings, so blank lines, including the one after a
        // final newline, count toward the 13. Example: 30 lines give pages of 13, 13 and 4.
        String[] lines = text.split("\n", -1);
        var page = new StringBuilder();
        int n = 0;
        for (String l : lines) {
            if (n >= 13) { out.add(page.toString()); page = new StringBuilder(); n = 0; }
            page.append(l).append('\n');
            n++;
        }
        // Every line adds a newline, so the last page is never empty and even empty text yields
        // one page.
        if (page.length() > 0) out.add(page.toString());
        return out;
    }

    private static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /** Into the inventory if there is room, dropped at the player's feet if not. */
    static void give(ServerPlayer p, ItemStack book) {
        // add moves what fits out of the given stack, so a failed add, or anything left in the
        // stack after it, is dropped at the player's feet.
        if (!p.getInventory().add(book) || !book.isEmpty()) p.drop(book, false);
    }

    /**
     * Writes one week; made and used become compound tags keyed by item id.
     */
    private static CompoundTag weekTag(Week w) {
        var t = new CompoundTag();
        t.putLong("start", w.start);
        t.putInt("arrivals", w.arrivals);
        t.putInt("deaths", w.deaths);
        t.putInt("courierItems", w.courierItems);
        t.putInt("courierStacks", w.courierStacks);
        t.putInt("courierPacked", w.courierPacked);
        var m = new CompoundTag(); w.made.forEach(m::putInt); t.put("made", m);
        var u = new CompoundTag(); w.used.forEach(u::putInt); t.put("used", u);
        return t;
    }

    private static Week week(CompoundTag t) {
        var w = new Week();
        // Missing keys read as 0, so a week without a start dates from the epoch and rolls over on
        // the next call to of.
        w.start = t.getLong("start");
        w.arrivals = t.getInt("arrivals");
        w.deaths = t.getInt("deaths");
        w.courierItems = t.getInt("courierItems");
        w.courierStacks = t.getInt("courierStacks");
        w.courierPacked = t.getInt("courierPacked");
        var m = t.getCompound("made"); for (String k : m.getAllKeys()) w.made.put(k, m.getInt(k));
        var u = t.getCompound("used"); for (String k : u.getAllKeys()) w.used.put(k, u.getInt(k));
        return w;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
        // Each village is stored under its id's string form; last is written only when present,
        // and the known ids go in as a list of strings.
        var all = new CompoundTag();
        villages.forEach((id, v) -> {
            var t = new CompoundTag();
            t.put("now", weekTag(v.now));
            if (v.last != null) t.put("last", weekTag(v.last));
            var known = new ListTag();
            for (UUID u : v.known) known.add(StringTag.valueOf(u.toString()));
            t.put("known", known);
            t.putBoolean("seeded", v.seeded);
            t.putLong("eatDay", v.eatDay);
            t.putInt("eatToday", v.eatToday);
            t.putInt("eatYesterday", v.eatYesterday);
            all.put(id.toString(), t);
        });
        tag.put("villages", all);
        return tag;
    }

    private static Census load(CompoundTag tag, HolderLookup.Provider r) {
        var c = new Census();
        var all = tag.getCompound("villages");
        for (String key : all.getAllKeys()) {
            var t = all.getCompound(key);
            var v = new Village();
            v.now = week(t.getCompound("now"));
            if (t.contains("last")) v.last = week(t.getCompound("last"));
            // Reads the list as string tags (NBT type 8), matching how save writes them; entries
            // that are not valid UUIDs are skipped.
            for (var x : t.getList("known", 8)) try { v.known.add(UUID.fromString(x.getAsString())); }
                catch (IllegalArgumentException ignored) {}
            v.seeded = t.getBoolean("seeded");
            // Without a stored eatDay, -1 marks that no day has been counted yet, as in a new
            // Village.
            v.eatDay = t.contains("eatDay") ? t.getLong("eatDay") : -1;
            v.eatToday = t.getInt("eatToday");
            v.eatYesterday = t.getInt("eatYesterday");
            // A village key that is not a UUID is dropped together with its record.
            try { c.villages.put(UUID.fromString(key), v); } catch (IllegalArgumentException ignored) {}
        }
        return c;
    }
}
