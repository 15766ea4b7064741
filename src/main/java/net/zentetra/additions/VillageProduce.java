/*
 * Records, per village and per item, the in-game day the village last banked that item, and uses
 * those records to filter item choices while a catalog is open. banked writes into the shared Data
 * saved on the overworld, so one record set serves every dimension, and keepProduced reads it
 * back. A caller must bracket its filtering with startCatalog and endCatalog on the same thread,
 * because the village is held in a ThreadLocal and keepProduced does nothing without it.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * When did each individual village last produce each item?
 *
 * <p>The last production day is recorded per (village, item) in the server's
 * saved data, so it survives a restart.
 */
public final class VillageProduce {
    private VillageProduce() {}

    /** The village a stocking catalog is scoped to — see {@link #startCatalog}. */
    private static final ThreadLocal<VillageManager> CATALOG = new ThreadLocal<>();

    /**
     * Open a stocking catalog: from here until {@link #endCatalog}, {@link #keepProduced}
     * narrows to the village's own produce.
     */
    public static void startCatalog(VillageManager mgr) { CATALOG.set(mgr); }

    /** Close the catalog — {@link #keepProduced} does nothing without one. */
    public static void endCatalog() { CATALOG.remove(); }

    /**
     * Whole days since world start, at 24000 ticks per day: game time 50000 gives day 2, and every
     * tick of that day maps to the same number.
     */
    private static long day(ServerLevel level) { return level.getGameTime() / 24000L; }

    /** Record that {@code mgr} produced {@code item} today. */
    public static void banked(VillageManager mgr, ServerLevel level, Item item) {
        // Air or a missing argument records nothing; any failure while recording is swallowed, so
        // banking never interrupts the caller.
        if (mgr == null || level == null || item == null || item == Items.AIR) return;
        try {
            Data d = Data.get(level.getServer());
            long today = day(level);
            // Dirty only on an actual change — re-recording the same day is just a map put.
            Long was = d.made.computeIfAbsent(mgr.getVillageId(), k -> new HashMap<>())
                    .put(BuiltInRegistries.ITEM.getKey(item), today);
            // The Long from put is unboxed for this comparison, so day values are compared; a
            // first record (null) or a new day marks the data for saving.
            if (was == null || was != today) d.setDirty();
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Narrow a list of choices to what the catalog's village produced within the
     * configured number of days. A no-op unless a catalog is open and the feature is on;
     * items never produced are removed too.
     */
    public static void keepProduced(List<Item> choices) {
        VillageManager mgr = CATALOG.get();
        if (mgr == null || choices == null || !Config.MERCHANT_EXTRAS_PRODUCED.get()) return;
        if (!(mgr.getLevel() instanceof ServerLevel level)) return;
        Data d = Data.get(level.getServer());
        // A village with no records gets an empty map, so every choice is removed.
        Map<ResourceLocation, Long> made = d.made.getOrDefault(mgr.getVillageId(), Map.of());
        // Oldest day still counted: with today at day 10 and a window of 3, since is 7, so an item
        // last made on day 7 stays and one last made on day 6 is removed.
        long since = day(level) - Config.MERCHANT_PRODUCED_DAYS.get();
        choices.removeIf(item -> {
            Long last = made.get(BuiltInRegistries.ITEM.getKey(item));
            return last == null || last < since;
        });
    }

    static final class Data extends SavedData {
        final Map<UUID, Map<ResourceLocation, Long>> made = new HashMap<>();

        /**
         * Always kept on the overworld's data storage, whatever level the caller is in, and
         * created empty on first use.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null),
                            "zentetra_additions_village_produce");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            // Layout: one compound per village keyed by its UUID string, inside which each item id
            // string maps to its last production day.
            made.forEach((village, items) -> {
                CompoundTag t = new CompoundTag();
                items.forEach((id, day) -> t.putLong(id.toString(), day));
                tag.put(village.toString(), t);
            });
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider r) {
            Data d = new Data();
            for (String k : tag.getAllKeys()) {
                try {
                    CompoundTag t = tag.getCompound(k);
                    Map<ResourceLocation, Long> items = new HashMap<>();
                    for (String id : t.getAllKeys()) {
                        // Ids that do not parse are dropped, while the rest of that village's
                        // records still load.
                        ResourceLocation rl = ResourceLocation.tryParse(id);
                        if (rl != null) items.put(rl, t.getLong(id));
                    }
                    // A key that is not a UUID makes fromString throw, and only that village's
                    // records are skipped rather than the whole load failing.
                    d.made.put(UUID.fromString(k), items);
                } catch (IllegalArgumentException ignored) {}
            }
            return d;
        }
    }
}
