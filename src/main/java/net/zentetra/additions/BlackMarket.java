/*
 * Runs a night-time trader who visits villages on a schedule, sells a stock rolled once per visit,
 * and charges each village's own emeralds. A server tick drives everything: every 100 ticks
 * `tickVillage` books visits, calls `arrive` to place the dealer, and calls `endVisit` when his
 * stay is over; in between, `smoke` adds particles. Per-village state lives in `Visit` records
 * inside one overworld `SavedData`, shared by the scheduler, the menu (`menuView`/`menuBuy`), the
 * page and the admin commands. A rare purchase can make him bolt, which raises suspicion and
 * delays the next visit, and it can queue cutpurses that `tickFollowers` spawns later.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.town.MayorShop;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.zentetra.additions.api.PlayerStatEvent;

/**
 * The Black Market Dealer: a wandering trader who visits a village at night.
 *
 * He comes after dusk to a quiet spot at the edge of a village every few nights, stands there
 * with a lantern, and his arrival is announced in village chat with a link to the Black Market
 * page. His stock is rolled once when he arrives and is the same for everyone. He takes the
 * village's own emeralds; supplies go into Storage, rare goods go to the buyer.
 */
public final class BlackMarket {

    /** The persistent-data key marking a dealer; its value is the id of the village he serves. */
    static final String TAG = "zentetra_additions:dealer";
    /**
     * Shown as his custom name and used as the menu title.
     */
    static final String NAME = "Black Market Dealer";

    /**
     * Both the dealer config switch and the menu bridge must be present; scheduling, smoke and the
     * summon command all stop when this is false.
     */
    static boolean active() {
        return Config.on(Config.DEALER_ON) && MenuExpanderBridge.present();
    }

    /**
     * A dealer is any wandering trader carrying the persistent tag, including leftovers from
     * earlier visits; `onJoin` tells those apart from the current one.
     */
    public static boolean isDealer(Entity e) {
        return e instanceof WanderingTrader && e.getPersistentData().contains(TAG);
    }

    // ------------------------------------------------------------------
    // The stock: always the same within one visit, for everybody
    // ------------------------------------------------------------------

    static final class Lot {
        /**
         * The item and count handed over for one purchase; it is copied before it is given or
         * shown, so this stack stays as the template.
         */
        final ItemStack stack;
        /**
         * Price in village emeralds before any Master Trader discount, which `price` applies to
         * supplies only.
         */
        final int price;
        final int uses;      // how many may be bought this visit (rare: 1)
        final boolean rare;
        /**
         * Purchases made so far this visit, shared by every buyer and saved with the visit.
         */
        int used;
        Lot(ItemStack stack, int price, int uses, boolean rare) {
            this.stack = stack; this.price = price; this.uses = uses; this.rare = rare;
        }
        /**
         * Clamped at zero so a lot that was used past its limit still reads as sold out rather
         * than negative.
         */
        int left() { return Math.max(0, uses - used); }
    }

    /** One village's state: the schedule, the current visit, the lights left behind. */
    static final class Visit {
        long nextDay = -1;              // earliest overworld day for the next visit; -1 unknown
        int suspicion;                  // rises when the watch sees a rare deal, falls by one per visit
        /**
         * UUID of the dealer currently on post; a non-null value is what marks a visit as in
         * progress everywhere in this class.
         */
        UUID dealer;
        /**
         * The block where he stands; it is used to find his chunk when he can't be found, and to
         * word the direction on the page.
         */
        BlockPos spot;
        long arrivedAt;                 // game time of arrival (0 when unknown: night-window fallback)
        BlockPos light;                 // the light block we set
        final List<BlockPos> strayLights = new ArrayList<>();
        final List<Lot> lots = new ArrayList<>();
        final Set<UUID> fingered = new HashSet<>();   // light-fingered already (per visit)
        final Set<UUID> toldVillage = new HashSet<>();// whose deal the village chat already heard
    }

    /**
     * One saved-data instance per server, stored with the overworld and keyed by village UUID, so
     * dealers in every dimension share it.
     */
    static final class Data extends SavedData {
        final Map<UUID, Visit> visits = new HashMap<>();

        /**
         * Creates the data empty on first use, or loads it from the named file; the null argument
         * is the data-fixer type, so no format upgrade is applied.
         */
        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, Data::load, null), "zentetra_additions_black_market");
        }

        /**
         * Each top-level key is a village UUID string. Any malformed entry throws inside the try
         * and is skipped whole, so one bad village never blocks loading the rest.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider r) {
            Data d = new Data();
            for (String k : tag.getAllKeys()) {
                try {
                    CompoundTag t = tag.getCompound(k);
                    Visit v = new Visit();
                    // A missing "next" reads as 0, not -1, so a partial entry is treated as
                    // already due rather than unbooked.
                    v.nextDay = t.getLong("next");
                    v.suspicion = t.getInt("suspicion");
                    if (t.hasUUID("dealer")) v.dealer = t.getUUID("dealer");
                    if (t.contains("spot")) {
                        int[] p = t.getIntArray("spot");
                        // Positions are stored as three-int arrays; any other length leaves the
                        // field null instead of failing.
                        if (p.length == 3) v.spot = new BlockPos(p[0], p[1], p[2]);
                    }
                    v.arrivedAt = t.getLong("arrived");
                    if (t.contains("light")) {
                        int[] p = t.getIntArray("light");
                        if (p.length == 3) v.light = new BlockPos(p[0], p[1], p[2]);
                    }
                    // `getList` with the int-array type returns an empty list when the key is
                    // absent or holds another type, so older saves load with no stray lights.
                    for (Tag s : t.getList("stray_lights", Tag.TAG_INT_ARRAY)) {
                        int[] p = ((IntArrayTag) s).getAsIntArray();
                        if (p.length == 3) v.strayLights.add(new BlockPos(p[0], p[1], p[2]));
                    }
                    ListTag lots = t.getList("lots", Tag.TAG_COMPOUND);
                    for (int i = 0; i < lots.size(); i++) {
                        CompoundTag l = lots.getCompound(i);
                        ItemStack s = ItemStack.parseOptional(r, l.getCompound("item"));
                        // An item that no longer parses, for example one whose registry entry is
                        // gone, drops its lot instead of keeping an empty one.
                        if (s.isEmpty()) continue;
                        Lot lot = new Lot(s, l.getInt("price"), l.getInt("uses"), l.getBoolean("rare"));
                        lot.used = l.getInt("used");
                        v.lots.add(lot);
                    }
                    // Only the light-fingered set is restored from disk; the whisper set is
                    // neither saved nor loaded.
                    for (Tag f : t.getList("fingered", Tag.TAG_INT_ARRAY)) v.fingered.add(NbtUtils.loadUUID(f));
                    d.visits.put(UUID.fromString(k), v);
                } catch (RuntimeException ignored) { }
            }
            return d;
        }

        /**
         * Mirrors `load` field by field; any key added here needs a matching read there, or it
         * will be lost on restart.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            visits.forEach((id, v) -> {
                CompoundTag t = new CompoundTag();
                t.putLong("next", v.nextDay);
                t.putInt("suspicion", v.suspicion);
                // Omitted when null, so `load`'s `hasUUID` check leaves the field null again.
                if (v.dealer != null) t.putUUID("dealer", v.dealer);
                if (v.spot != null) t.putIntArray("spot", new int[]{ v.spot.getX(), v.spot.getY(), v.spot.getZ() });
                t.putLong("arrived", v.arrivedAt);
                if (v.light != null) t.putIntArray("light", new int[]{ v.light.getX(), v.light.getY(), v.light.getZ() });
                ListTag strays = new ListTag();
                for (BlockPos b : v.strayLights) strays.add(new IntArrayTag(new int[]{ b.getX(), b.getY(), b.getZ() }));
                t.put("stray_lights", strays);
                ListTag lots = new ListTag();
                for (Lot lot : v.lots) {
                    CompoundTag l = new CompoundTag();
                    l.put("item", lot.stack.save(r));
                    l.putInt("price", lot.price);
                    l.putInt("uses", lot.uses);
                    l.putBoolean("rare", lot.rare);
                    l.putInt("used", lot.used);
                    lots.add(l);
                }
                t.put("lots", lots);
                ListTag f = new ListTag();
                for (UUID u : v.fingered) f.add(NbtUtils.createUUID(u));
                t.put("fingered", f);
                tag.put(id.toString(), t);
            });
            return tag;
        }
    }

    /**
     * Whole days since world start, for example 50,000 gives day 2. Uses the overworld's day time
     * when called with that level, so `/time set` moves the schedule.
     */
    private static long day(ServerLevel level) { return level.getDayTime() / 24_000L; }
    /**
     * Time of day from 0 to 23,999. Night in this class runs from about 13,000.
     */
    private static long clock(ServerLevel level) { return level.getDayTime() % 24_000L; }

    /** Nights until the next visit: the config range, a quarter fewer with a level 50 Tradesman,
     *  plus the watch's suspicion (up to 10). */
    private static int nights(VillageManager mgr, Visit v, Random r) {
        // Example: min 3 and max 5 give a random 3, 4 or 5, say 4. A level 50 Tradesman turns that
        // into round(3.0) = 3, and suspicion 4 adds 4, giving 7 nights. `hi` is raised to `lo` so
        // a max below the min can't make `nextInt` throw.
        int lo = Config.DEALER_MIN_NIGHTS.get();
        int hi = Math.max(lo, Config.DEALER_MAX_NIGHTS.get());
        int n = lo + r.nextInt(hi - lo + 1);
        // The result stays at least 1, so the discount never books a visit for the same day.
        if (SkillTrees.bestTradesman(mgr) >= 50) n = Math.max(1, (int) Math.round(n * 0.75));
        // Suspicion is capped at 10 here as well as where it rises, so it adds at most ten nights.
        n += Math.min(10, v.suspicion);
        return n;
    }

    // ------------------------------------------------------------------
    // The schedule
    // ------------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // `ticks` counts server ticks. Scheduling runs on every 100th; smoke runs on multiples of
        // 40 that are not multiples of 100, so tick 200 only schedules.
        if (++ticks % 100 != 0) {
            if (ticks % 40 == 0) smoke(server);
            return;
        }
        // Pending cutpurses are handled before the `active()` check, so queued follow-ups still
        // arrive after the feature is switched off.
        tickFollowers(server);
        if (!active()) return;
        Data data = Data.get(server);
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            // Each village is isolated: an exception in one is logged, throttled, and the loop
            // continues with the next village.
            try { tickVillage(server, data, mgr); } catch (RuntimeException e) { Log.throttled("Black market failed for a village: " + e); }
        }
    }

    /**
     * Held in memory only and never saved; after a restart the 100 and 40 phases start over.
     */
    private static int ticks;

    private static void tickVillage(MinecraftServer server, Data data, VillageManager mgr) {
        ServerLevel level = mgr.getLevel();
        // Without a loaded level or a bell there is nothing to measure direction or distance from,
        // so such villages are never visited.
        if (level == null || mgr.getBellPos() == null) return; // villages without a bell never host him
        // Creates the record on first sight. Its `nextDay` of -1 triggers the booking just below,
        // which returns without a visit that tick.
        Visit v = data.visits.computeIfAbsent(mgr.getVillageId(), k -> new Visit());
        long today = day(level);
        long clock = clock(level);
        // A fresh unseeded `Random` per call, so visits and stock can't be reproduced from a world
        // seed.
        Random r = new Random();

        // First sight of this village: book the first visit.
        if (v.nextDay < 0) { v.nextDay = today + nights(mgr, v, r); data.setDirty(); return; }

        // Runs before the visit logic on every scheduling pass, so lights left in unloaded chunks
        // are removed as soon as their chunk loads.
        clearStrayLights(level, data, v); // lights left in chunks that were unloaded at the end of a visit

        if (v.dealer != null) {
            Entity e = level.getEntity(v.dealer);
            // Computed before the lookup, because both the found and the not-found branches need
            // it.
            boolean timeUp = timeUp(level, v, clock);
            if (e == null) {
                // Not found: if his spot isn't loaded he may still be there, so the visit only ends
                // once his time is up; a loaded spot without him means he was killed or removed.
                if (v.spot != null && !level.areEntitiesLoaded(ChunkPos.asLong(v.spot))) {
                    // Passing null as the line means the village hears nothing; his entity stays
                    // in the unloaded chunk and `onJoin` cancels it when the chunk loads, because
                    // `v.dealer` has been cleared.
                    if (timeUp) endVisit(data, mgr, v, today, null, "his time was up while nobody was near (he's removed when that ground loads)");
                } else {
                    endVisit(data, mgr, v, today, null, "he was gone from his spot (killed or removed)");
                }
                return;
            }
            if (timeUp) {
                // He is discarded with smoke before `endVisit` resets the record; `endVisit` also
                // removes his light.
                leave(level, e);
                endVisit(data, mgr, v, today, "The stranger slipped away.", "his time was up");
                return;
            }
            return; // still waiting the stay out
        }

        // After nightfall on or after nextDay, with the bell loaded and the village big enough.
        if (today < v.nextDay || clock < 13_000 || clock > 18_000) return;
        // A bell in an unloaded chunk counts as a skipped visit and books a whole new interval,
        // while a village that is too small only waits one day.
        if (!level.isLoaded(mgr.getBellPos())) { v.nextDay = today + nights(mgr, v, r); data.setDirty(); return; }
        // Villager count is checked at arrival time only; a village that shrinks during a visit
        // keeps him.
        if (mgr.getVillagers().size() < (int) Config.DEALER_MIN_VILLAGERS.get()) {
            v.nextDay = today + 1; data.setDirty(); // too small right now; look again tomorrow
            return;
        }
        arrive(level, data, mgr, v, r);
    }

    /** Bring him to a quiet spot at the edge. Returns false when he can't come; without a spot
     *  he tries again the next day. */
    static boolean arrive(ServerLevel level, Data data, VillageManager mgr, Visit v, Random r) {
        // Finding no spot is treated like a small village: try again tomorrow, not after a full
        // interval.
        BlockPos spot = quietSpot(level, mgr, r);
        long today = day(level);
        if (spot == null) { v.nextDay = today + 1; data.setDirty(); return false; }

        // A failure to create the entity returns false without rebooking, so with `nextDay`
        // unchanged the scheduler tries again on its next pass within the night window.
        WanderingTrader d = EntityType.WANDERING_TRADER.create(level);
        if (d == null) return false;
        d.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, r.nextFloat() * 360f, 0f);
        d.setCustomName(Component.literal(NAME).withStyle(ChatFormatting.GRAY));
        d.setCustomNameVisible(true);
        // With no AI he stays on his spot and doesn't wander, which `tickVillage` relies on when
        // it checks whether his spot's chunk is loaded.
        d.setNoAi(true);
        d.setPersistenceRequired();
        // The stay plus a quarter day of padding.
        d.setDespawnDelay((int) Math.min(Integer.MAX_VALUE, stayTicks() + 6_000));
        d.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.LANTERN));
        // Zero drop chance means killing him yields no lantern.
        d.setDropChance(EquipmentSlot.MAINHAND, 0f);
        // Clearing the vanilla offers means right-click trading has nothing; all sales go through
        // `menuView` and `menuBuy`.
        d.getOffers().clear(); // goods ride the menu only
        // Stores which village he serves, so `villageOf` and `onJoin` can map the entity back to
        // its `Visit`.
        d.getPersistentData().putUUID(TAG, mgr.getVillageId());
        // Face the bell.
        BlockPos bell = mgr.getBellPos();
        // `atan2(dz, dx)` gives the math angle toward the bell, and subtracting 90 converts it to
        // Minecraft yaw, where 0 faces +Z. Example: bell due east gives atan2(0, +) = 0, so yaw is
        // -90, facing east.
        d.setYRot((float) (Math.toDegrees(Math.atan2(bell.getZ() - spot.getZ(), bell.getX() - spot.getX())) - 90.0));
        d.setYHeadRot(d.getYRot());
        // The visit record is only filled once the entity is actually in the world, so a failed
        // add leaves the village with no dealer.
        if (!level.addFreshEntity(d)) return false;

        v.dealer = d.getUUID();
        v.spot = spot;
        // Game time rather than day time, so `/time set` does not shorten or stretch a visit
        // already under way.
        v.arrivedAt = level.getGameTime();
        // An invisible light block where he stands, cleared again when he leaves.
        if (level.getBlockState(spot).isAir()) {
            // Light level 12; flag 3 updates neighbours and sends the change to clients.
            level.setBlock(spot, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 12), 3);
            v.light = spot;
        }
        // Stock, light-fingered players and whispers are all reset per visit, so each visit starts
        // with a fresh table for everyone.
        v.lots.clear();
        v.lots.addAll(rollStock(level, r));
        v.fingered.clear();
        v.toldVillage.clear();
        data.setDirty();

        // Direction is measured from the bell to his spot, so "north edge" means north of the
        // bell.
        String dir = direction(bell, spot);
        Component msg = Component.literal("[Village] Someone's been seen lurking by the " + dir + " edge of "
                + VillageAudience.inName(mgr) + "... ")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
                .append(Component.literal("[Black Market]").withStyle(s -> s
                        .withColor(ChatFormatting.LIGHT_PURPLE).withItalic(false).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village blackmarket"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open the Black Market page")))));
        VillageAudience.routine(level.getServer(), mgr, msg);
        Log.info("Black market: the Dealer came to " + VillageAudience.inName(mgr) + " at " + spot.toShortString()
                + " with " + v.lots.size() + " lots"
                + (v.lots.stream().anyMatch(l -> l.rare && l.stack.is(Items.ENCHANTED_BOOK) && l.price == MENDING_PRICE) ? " (a Mending book)" : ""));
        return true;
    }

    // ------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------

    /** A dealer loaded from disk that isn't the current visit's dealer is a leftover and is not let in. */
    static void onJoin(EntityJoinLevelEvent e) {
        // Only dealers read back from disk are checked; a freshly spawned dealer from `arrive`
        // joins with `loadedFromDisk` false.
        if (!e.loadedFromDisk() || !isDealer(e.getEntity()) || !(e.getLevel() instanceof ServerLevel level)) return;
        // The tag was checked in `isDealer`, so this UUID is the village he was placed for.
        UUID village = e.getEntity().getPersistentData().getUUID(TAG);
        Visit v = Data.get(level.getServer()).visits.get(village);
        if (v != null && e.getEntity().getUUID().equals(v.dealer)) return; // the one on his post
        // Cancelling the join keeps the stale dealer out of the world, so the village never has
        // two.
        e.setCanceled(true);
        Log.info("Black market: removed a Dealer left over from an earlier visit at "
                + e.getEntity().blockPosition().toShortString());
    }

    // ------------------------------------------------------------------
    // The clock: a visit lasts the configured in-game hours
    // ------------------------------------------------------------------

    /** Config hours -> world ticks (1000 ticks per hour: minecraft time is 24000 a day). */
    static long stayTicks() { return (long) Config.DEALER_STAY_HOURS.get() * 1000L; }

    /** Has this visit's time run out? Counted from the arrival when it is known; without one,
     *  his time is up outside the night window. */
    private static boolean timeUp(ServerLevel level, Visit v, long clock) {
        // Example: he arrived at game time 100,000 with 8 hours configured, so he leaves at
        // 108,000 or later. The check only runs every 100 ticks, so he can linger up to 99 ticks
        // more.
        if (v.arrivedAt > 0) return level.getGameTime() >= v.arrivedAt + stayTicks();
        // Used when `arrivedAt` is 0. This window runs from 12,500 to 23,000 on the clock, wider
        // than the 13,000 to 18,000 arrival window, so a dealer with no known arrival stays
        // through that night and leaves at dawn.
        return clock < 12_500 || clock >= 23_000;
    }

    /** Minutes of stay left, for the page ("in about N minutes"). */
    static long minutesLeft(ServerLevel level, Visit v) {
        // With no known arrival the page shows 1 minute rather than guess.
        if (v.arrivedAt <= 0) return 1;
        long left = v.arrivedAt + stayTicks() - level.getGameTime();
        // A real minute is 1,200 ticks. Example: 2,500 ticks left gives (2,500 + 1,199) / 1,200 =
        // 3. The outer max keeps an overdue visit, which has a negative remainder, at 1.
        return Math.max(1, (left + 1200 - 1) / 1200); // round up: "in about 0 minutes" is worse than 1
    }

    /** Take the light out if it still is one. */
    private static void clearLight(ServerLevel level, BlockPos p) {
        // Only a light block is removed, so anything a player built there after he left is left
        // alone.
        if (level.getBlockState(p).is(Blocks.LIGHT)) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Lights set in a chunk that was unloaded wait here until that chunk is around to clear. */
    private static void clearStrayLights(ServerLevel level, Data data, Visit v) {
        if (v.strayLights.isEmpty()) return;
        // `removeIf` drops only the positions it could clear; positions in unloaded chunks stay
        // queued, and the data is marked dirty only when something changed.
        if (v.strayLights.removeIf(p -> { if (!level.isLoaded(p)) return false; clearLight(level, p); return true; }))
            data.setDirty();
    }

    private static void leave(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, e.getX(), e.getY() + 1.0, e.getZ(), 20, 0.4, 0.6, 0.4, 0.02);
        // `discard` removes him without death, so no drops or death events occur.
        e.discard();
    }

    /** End the visit and book the next one (suspicion eases by one each visit). */
    private static void endVisit(Data data, VillageManager mgr, Visit v, long today, String line, String reason) {
        // The log line needs the level for the elapsed minutes; villages without a level still end
        // the visit below, only without the log.
        if (mgr.getLevel() != null) Log.info("Black market: the Dealer left " + VillageAudience.inName(mgr)
                + (v.spot != null ? " at " + v.spot.toShortString() : "")
                + (v.arrivedAt > 0 ? " after " + Math.max(0, (mgr.getLevel().getGameTime() - v.arrivedAt) / 1200) + " min" : "")
                + ": " + reason);
        // A light in an unloaded chunk can't be reached now, so it moves to the stray list that
        // `clearStrayLights` works off.
        if (v.light != null) {
            ServerLevel level = mgr.getLevel();
            if (level != null && level.isLoaded(v.light)) clearLight(level, v.light);
            else v.strayLights.add(v.light); // cleared once that chunk is loaded again
            v.light = null;
        }
        v.arrivedAt = 0;
        v.dealer = null;
        v.spot = null;
        v.lots.clear();
        v.fingered.clear();
        v.toldVillage.clear();
        // Suspicion falls by one before the next interval is drawn, so the lowered value is what
        // adds nights. After a bolt, 0 rises to 3 and then falls to 2 here, which adds 2 nights.
        if (v.suspicion > 0) v.suspicion--;
        v.nextDay = today + nights(mgr, v, new Random());
        data.setDirty();
        // The village message is optional: scheduled departures pass a line, while disappearances
        // and bolts pass null.
        if (line != null && mgr.getLevel() != null)
            VillageAudience.routine(mgr.getLevel().getServer(), mgr, Component.literal("[Village] " + line)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static String direction(BlockPos from, BlockPos to) {
        // A plain compass word is chosen only when one axis is more than twice the other. Example:
        // dx 30 and dz 10 gives "east", while dx 10 and dz -10 gives "northeast". Positive z is
        // south.
        int dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        if (Math.abs(dx) > Math.abs(dz) * 2) return dx > 0 ? "east" : "west";
        if (Math.abs(dz) > Math.abs(dx) * 2) return dz > 0 ? "south" : "north";
        // The tie case always builds a diagonal; dx 0 and dz 0 would read "northwest", though
        // `quietSpot` keeps spots at least 20 blocks from the bell.
        return (dz > 0 ? "south" : "north") + (dx > 0 ? "east" : "west");
    }

    /** A quiet standable spot between the bell and the village border, on loaded ground. */
    private static BlockPos quietSpot(ServerLevel level, VillageManager mgr, Random r) {
        AABB box = mgr.borderBounds();
        BlockPos bell = mgr.getBellPos();
        if (box == null || bell == null) return null;
        // The radius comes from the shorter side of the border box, so the ring fits inside it.
        // Example: a 100 by 80 box gives half 40, and spots are tried at 24 to 36 blocks from the
        // bell.
        double half = Math.min(box.getXsize(), box.getZsize()) / 2.0;
        // 48 random tries; if none fits, `arrive` gives up until the next day.
        for (int i = 0; i < 48; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double dist = half * (0.60 + r.nextDouble() * 0.30); // the outer band of the village
            int x = (int) Math.floor(bell.getX() + Math.cos(a) * dist);
            int z = (int) Math.floor(bell.getZ() + Math.sin(a) * dist);
            BlockPos col = new BlockPos(x, 0, z);
            // `isLoaded` keeps the heightmap and block reads below from loading or generating
            // terrain.
            if (!level.isLoaded(col)) continue; // never generate chunks for a meeting spot
            // The heightmap gives the first free block above the ground, ignoring leaves, so `p`
            // is the air block he would stand in.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            // `mgr.contains` rejects points that fall inside the box but outside the real village
            // border. `distSqr` includes height, so 20 is a 3D distance from the bell.
            if (!mgr.contains(p) || p.distSqr(bell) < 20 * 20) continue; // inside, and at least 20 blocks from the bell
            BlockState below = level.getBlockState(p.below());
            // Needs a sturdy top face underneath, no fluid in that block, and two air blocks for
            // his height; the same air check later allows the light block.
            if (below.isFaceSturdy(level, p.below(), Direction.UP)
                    && level.getFluidState(p.below()).isEmpty()
                    && level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir())
                return p;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // The stock
    // ------------------------------------------------------------------

    static final int MENDING_PRICE = 48;

    /** Rare lots are for whoever may manage the village, and for its members too when the config
     *  lets friends buy rare goods. */
    static boolean mayBuyRare(ServerPlayer p, VillageManager mgr) {
        // Managers may always buy rare goods; the config switch extends this to anyone who belongs
        // to the village.
        if (VillagerPanels.mayManage(p, mgr)) return true;
        return Config.on(Config.DEALER_FRIENDS_RARE) && RaidPresence.belongs(mgr, p);
    }
    /** The default rare pool: an item id or enchanted_book:id:level, then count and price. */
    static final List<String> DEFAULT_RARE = List.of(
            "enchanted_book:frost_walker:2 1 32",
            "enchanted_book:soul_speed:3 1 32",
            "enchanted_book:swift_sneak:3 1 32",
            "enchanted_book:wind_burst:1 1 32",
            "enchanted_book:density:5 1 32",
            "enchanted_book:breach:4 1 32",
            "minecraft:totem_of_undying 1 40",
            "minecraft:enchanted_golden_apple 1 64",
            "minecraft:netherite_upgrade_smithing_template 1 40",
            "minecraft:trident 1 48",
            "minecraft:heart_of_the_sea 1 40",
            "minecraft:name_tag 1 12",
            "minecraft:saddle 1 12",
            "minecraft:diamond_horse_armor 1 24",
            "minecraft:shulker_shell 2 32",
            "minecraft:sniffer_egg 1 32"
    );

    /** Rare lots that go into the village's Storage, not the buyer's backpack. They still cost emeralds. */
    static final List<String> DEFAULT_VILLAGE_GOODS = List.of(
            "minecraft:netherite_upgrade_smithing_template");

    /**
     * Decides delivery for a purchase: only rare lots whose item id matches a configured entry go
     * to Storage; supplies go there anyway through `menuBuy`'s other branch.
     */
    static boolean forVillage(Lot lot) {
        if (!lot.rare) return false;
        String id = BuiltInRegistries.ITEM.getKey(lot.stack.getItem()).toString();
        // Entries are trimmed before comparing, but the item key always has a namespace, so a
        // configured id needs its namespace to match.
        for (String s : Config.DEALER_VILLAGE_GOODS.get()) if (id.equals(s.trim())) return true;
        return false;
    }

    /** The occasional netherrack lot among the supplies. */
    static final int NETHERRACK_COUNT = 8;
    static final int NETHERRACK_PRICE = 4;

    /**
     * The order of lots is Mending, then the rare pool, then supplies, then netherrack. Menu slots
     * are indices into this list, so a reroll shifts what an open menu's indices mean.
     */
    private static List<Lot> rollStock(ServerLevel level, Random r) {
        List<Lot> out = new ArrayList<>();

        // Mending, on the config chance.
        if (r.nextInt(100) < (int) Config.DEALER_MENDING.get()) {
            ItemStack book = book(level, "mending", 1);
            // A missing Mending enchantment yields an empty book, and then no lot is added.
            if (!book.isEmpty()) out.add(new Lot(book, MENDING_PRICE, 1, true));
        }

        // The rare pool, shuffled, up to a random count no higher than the configured maximum.
        List<String> rare = new ArrayList<>(Config.DEALER_RARE.get());
        Collections.shuffle(rare, r);
        // The rare count is drawn from 0 to the maximum, so some visits bring no rare pool goods
        // at all.
        int n = r.nextInt((int) Config.DEALER_RARE_MAX.get() + 1);
        for (String line : rare) {
            // `n` only counts lines that parsed, so a bad config line is skipped without using up
            // a slot.
            if (n <= 0) break;
            Lot lot = parseRare(level, line);
            if (lot != null) { out.add(lot); n--; }
        }

        // Supplies: up to six of the Merchant's lots of level 3 or below, repriced at the Dealer's rate.
        List<SupplyTrade.Lot> all = new ArrayList<>();
        // `SupplyTrade.allLots()` supplies the candidates; only those of level 3 or below are
        // kept, and at most six survive the shuffle.
        for (SupplyTrade.Lot l : SupplyTrade.allLots()) if (l.level() <= 3) all.add(l);
        Collections.shuffle(all, r);
        // Write the rate in as an absolute per-lot price so the menu card shows the real cost.
        int supplyPrice = Math.max(1, (int) Config.SUPPLY_PRICE.get());
        for (SupplyTrade.Lot l : all.subList(0, Math.min(6, all.size()))) {
            // Rescales each price by the dealer's rate over the supply rate. Example: base 10,
            // dealer 6, supply 8 gives 7.5, then ceil 8. The small subtraction keeps an exact
            // result such as 7.0000000001 from rounding up to 8. A supply rate of 0 is treated as
            // 1.
            int price = Math.max(1, (int) Math.ceil(l.price() * (double) (int) Config.DEALER_PRICE.get() / supplyPrice - 1e-9));
            // Capped at 64 emeralds.
            out.add(new Lot(l.stack(), Math.min(price, 64), l.uses(), false));
        }
        // Sometimes a netherrack lot, on the config chance.
        if (r.nextInt(100) < (int) Config.DEALER_NETHERRACK.get())
            out.add(new Lot(new ItemStack(Items.NETHERRACK, NETHERRACK_COUNT), NETHERRACK_PRICE, 2, false));
        return out;
    }

    /** An enchanted book of the given enchantment and level (at least 1), or empty if unknown. */
    private static ItemStack book(ServerLevel level, String id, int lvl) {
        try {
            // A bare id gets the default namespace, so "mending" and "minecraft:mending" name the
            // same enchantment.
            ResourceLocation rl = id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.withDefaultNamespace(id);
            // Enchantments are data-driven, so the lookup goes through the level's registry access
            // rather than a static registry.
            var holder = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(ResourceKey.create(Registries.ENCHANTMENT, rl));
            // The level is raised to at least 1; levels above the enchantment's maximum are passed
            // through unchanged.
            return holder.map(h -> EnchantedBookItem.createForEnchantment(
                    new EnchantmentInstance(h, Math.max(1, lvl)))).orElse(ItemStack.EMPTY);
        } catch (RuntimeException e) { return ItemStack.EMPTY; }
    }

    private static Lot parseRare(ServerLevel level, String line) {
        try {
            // Splits on any run of whitespace after trimming, so extra spaces in the config are
            // harmless.
            String[] p = line.trim().split("\\s+");
            if (p.length < 3) return null;
            // Count and price are clamped to at least 1; a non-number throws and the catch turns
            // it into a missing lot.
            int count = Math.max(1, Integer.parseInt(p[1]));
            int price = Math.max(1, Integer.parseInt(p[2]));
            if (p[0].startsWith("enchanted_book:")) {
                // token: minecraft:sharpness:3 (namespace optional)
                String[] b = p[0].substring("enchanted_book:".length()).split(":");
                boolean hasLvl = b[b.length - 1].matches("-?\\d+");
                String ench = b.length >= (hasLvl ? 3 : 2) ? b[0] + ":" + b[1] : b[0];
                int lvl = hasLvl ? Integer.parseInt(b[b.length - 1]) : 1;
                ItemStack book = book(level, ench, lvl);
                // Rare books always sell once per visit, whatever count the config line gives.
                return book.isEmpty() ? null : new Lot(book, price, 1, true);
            }
            ResourceLocation id = ResourceLocation.tryParse(p[0]);
            // `tryParse` returns null for a malformed id, and unknown items are rejected, so
            // mistakes yield no lot rather than an air stack.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
            Item item = BuiltInRegistries.ITEM.get(id);
            // The count is cut to the item's stack size, so "minecraft:totem_of_undying 3 40"
            // still sells one totem.
            return new Lot(new ItemStack(item, Math.min(count, new ItemStack(item).getMaxStackSize())), price, 1, true);
        } catch (RuntimeException e) { return null; }
    }

    // ------------------------------------------------------------------
    // Smoke and the menu
    // ------------------------------------------------------------------

    private static void smoke(MinecraftServer server) {
        if (!active()) return;
        Data data = Data.get(server);
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            Visit v = data.visits.get(mgr.getVillageId());
            // Only villages with a dealer on post and a loaded level get smoke; an unloaded dealer
            // is skipped silently.
            if (v == null || v.dealer == null || mgr.getLevel() == null) continue;
            Entity e = mgr.getLevel().getEntity(v.dealer);
            if (e != null)
                mgr.getLevel().sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        e.getX() + 0.3, e.getY() + 1.7, e.getZ() + 0.3, 1, 0.05, 0.05, 0.05, 0.005);
        }
    }

    /**
     * Maps a dealer to his village through the persistent tag. A missing or malformed tag throws
     * inside the try and gives null, which `visitOf` then passes on.
     */
    private static VillageManager villageOf(ServerLevel level, Entity dealer) {
        try {
            return VillageManagerRegistry.get(level.getServer())
                    .get(dealer.getPersistentData().getUUID(TAG));
        } catch (RuntimeException e) { return null; }
    }

    private static Visit visitOf(ServerLevel level, Entity dealer, VillageManager mgr) {
        if (mgr == null) return null;
        Visit v = Data.get(level.getServer()).visits.get(mgr.getVillageId());
        // Returns the visit only if this entity is the dealer on post, so a stale dealer that is
        // still loaded gets no menu or sales.
        return v != null && dealer.getUUID().equals(v.dealer) ? v : null;
    }

    /** The Dealer's menu for this player: his stock, priced for the village he serves. */
    static SupplyTrade.MenuView menuView(ServerPlayer p, Entity dealer) {
        ServerLevel level = p.serverLevel();
        VillageManager mgr = villageOf(level, dealer);
        Visit v = visitOf(level, dealer, mgr);
        // The dealer entity exists but isn't the current one, so the menu opens empty.
        if (v == null)
            return new SupplyTrade.MenuView("Black Market Dealer", "", -1, "He has nothing for you.", List.of());
        if (!RaidPresence.belongs(mgr, p))
            return new SupplyTrade.MenuView("Black Market Dealer", "", -1, "\"I don't know you. Move along.\"", List.of());

        // Runs before the emerald count below, so the balance shown already reflects anything he
        // lifted. It runs on every open, but only takes effect once per player per visit.
        lightFingers(p, mgr, v);

        int have = MayorShop.villageEmeralds(p.getInventory(), mgr.getVillageId());
        boolean rareOk = mayBuyRare(p, mgr);
        // A level 100 Tradesman gives a 20 percent discount on supplies, the same rule `menuBuy`
        // uses when charging.
        int off = SkillTrees.bestTradesman(mgr) >= 100 ? 20 : 0;

        List<SupplyTrade.MenuLot> lots = new ArrayList<>();
        for (Lot l : v.lots) {
            int price = price(l, off);
            // The first matching reason wins: sold out, then not allowed to buy rare, then too
            // poor. A null reason marks the lot as buyable.
            String why = l.left() <= 0 ? (l.rare ? "Sold" : "Sold out")
                    : l.rare && !rareOk ? "Only the village's owner and officers can buy this"
                    : have < price ? "Needs " + price + " village emeralds" : null;
            // The index of each menu lot matches `v.lots`, which is what lets `menuBuy` take a
            // plain index.
            lots.add(new SupplyTrade.MenuLot(l.stack.copy(), price, l.left(), why, l.rare));
        }
        String note = "You have " + have + " village emeralds. Rare goods go to you; supplies and the netherite template go into Storage."
                + (off > 0 ? " Supplies 20% off (Master Trader)." : "");
        return new SupplyTrade.MenuView("Black Market Dealer (" + VillageAudience.name(mgr) + ")", "", -1, note, lots);
    }

    /** Rare goods cost their listed price; supplies take the Master Trader discount. */
    private static int price(Lot l, int off) {
        // Rare lots never take the discount. Example: a supply priced 7 with 20 off gives 5.6,
        // then ceil 6, and never less than 1.
        return l.rare || off <= 0 ? l.price : Math.max(1, (int) Math.ceil(l.price * (100 - off) / 100.0 - 1e-9));
    }

    /** The buy transaction: one lot of the shared stock for the buyer. Returns the message,
     *  sets ok. */
    static String menuBuy(ServerPlayer p, Entity dealer, int i, boolean[] ok) {
        // The result flag goes back through a one-element array because the return value carries
        // the message; it is false on every early return.
        ok[0] = false;
        ServerLevel level = p.serverLevel();
        VillageManager mgr = villageOf(level, dealer);
        Visit v = visitOf(level, dealer, mgr);
        if (v == null) return "He's packing up.";
        if (!RaidPresence.belongs(mgr, p)) return "He doesn't deal with strangers.";
        // Guards against a menu opened before a reroll or a visit change, when the list may be
        // shorter.
        if (i < 0 || i >= v.lots.size()) return "That's gone.";
        Lot lot = v.lots.get(i);
        if (lot.left() <= 0) return lot.rare ? "Someone already bought that." : "That's sold out.";
        if (lot.rare && !mayBuyRare(p, mgr))
            return "Only the village's owner and officers can buy rare goods.";
        // Recomputed at purchase time, so the charge follows the Tradesman's level now rather than
        // when the menu was opened.
        int price = price(lot, SkillTrees.bestTradesman(mgr) >= 100 ? 20 : 0);
        Inventory inv = p.getInventory();
        // The balance is checked first, so the payment loop below always finds enough village
        // emeralds and `need` reaches zero.
        if (MayorShop.villageEmeralds(inv, mgr.getVillageId()) < price)
            return "You need " + price + " of " + VillageAudience.inName(mgr) + "'s emeralds.";
        // Pay, deliver, stock.
        int need = price;
        // Takes emeralds slot by slot from the first slot on. Example: 7 and 10 emeralds with a
        // price of 12 leaves the first slot empty and the second with 5.
        for (int s = 0; s < inv.getContainerSize() && need > 0; s++) {
            ItemStack st = inv.getItem(s);
            if (MayorShop.isVillageEmerald(st, mgr.getVillageId())) {
                int n = Math.min(need, st.getCount());
                st.shrink(n);
                need -= n;
            }
        }
        // Marks the inventory changed so the player's client sees the emerald removal.
        inv.setChanged();
        // Stock is consumed only after payment, and the data is marked dirty so the shared count
        // survives a restart.
        lot.used++;
        Data.get(level.getServer()).setDirty();
        if (lot.rare) PlayerStatEvent.post(level.getServer(), p.getUUID(), "dealer.rare", 1L);
        ok[0] = true;

        String what = lot.stack.getCount() + "x " + lot.stack.getHoverName().getString();
        String msg;
        if (lot.rare && !forVillage(lot)) {
            ItemStack give = lot.stack.copy();
            // A full backpack drops the item at the player instead of losing it.
            if (!inv.add(give)) p.drop(give, false);
            msg = "Bought " + what + ". \"Pleasure doing business.\"";
        } else {
            // Supplies and village goods go into the village's Storage.
            ItemStack left = VillageStock.put(level, mgr, lot.stack.copy());
            if (!left.isEmpty()) {
                // Storage full: the remainder goes to the buyer, marked as this village's.
                ItemStack g = VillageItemOwnership.produce(left, mgr);
                if (!inv.add(g)) p.drop(g, false);
            }
            msg = "Bought " + what + (left.isEmpty() ? ": it's in Storage." : ": Storage is full, so it's with you.");
        }
        level.playSound(null, dealer.blockPosition(), SoundEvents.WANDERING_TRADER_YES, SoundSource.NEUTRAL, 0.8f, 0.8f);
        Log.info("Black market: " + p.getGameProfile().getName() + " bought " + what + " for " + price + " emerald(s) for " + VillageAudience.inName(mgr));
        // Whisper it town-wide, once per visit per buyer.
        if (v.toldVillage.add(p.getUUID())) {
            for (ServerPlayer m : VillageAudience.here(level.getServer(), mgr))
                if (m != p)
                    m.sendSystemMessage(Component.literal("[Village] " + p.getGameProfile().getName()
                            + " did some business with the Black Market Dealer.")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (lot.rare) {
            // If the watch sees a rare deal, he bolts and suspicion rises.
            if (watched(level, dealer)) {
                // +3 per seen deal, capped at 10; `endVisit` takes one off at once, so a first
                // bolt leaves 2.
                v.suspicion = Math.min(10, v.suspicion + 3);
                leave(level, dealer);
                // Passing the current day books the next visit from today plus the interval drawn
                // with the new suspicion.
                endVisit(Data.get(level.getServer()), mgr, v, day(level), null, "the watch saw a rare deal and he bolted");
                VillageAudience.routine(level.getServer(), mgr, Component.literal("[Village] The watch spotted the deal! The Dealer bolted into the night, and won't be back for a while.").withStyle(ChatFormatting.RED));
                msg += " The watch saw it! He bolts.";
            }
            // Followed home: on the config chance, cutpurses come after the buyer 20 to 60 seconds later.
            if (Config.on(Config.DEALER_FOLLOWED) && level.random.nextInt(100) < (int) Config.DEALER_FOLLOWED_CHANCE.get())
                followers.add(new Followers(level.getGameTime() + 400 + level.random.nextInt(800), p.getUUID()));
        }
        return msg;
    }

    /** The watch saw the deal if a Guard, a Captain or the Mayor within 16 blocks has line of sight to him. */
    private static boolean watched(ServerLevel level, Entity dealer) {
        // With the watch switched off, rare deals never end a visit or raise suspicion.
        if (!Config.on(Config.DEALER_WATCH)) return false;
        // The box is his bounding box grown 16 blocks on each side, so it reaches farther along
        // the diagonals than a 16-block sphere.
        var box = dealer.getBoundingBox().inflate(16);
        for (Entity e : level.getEntities(dealer, box)) {
            boolean watch = e instanceof MayorEntity
                    || e instanceof NpcEntity n && (n.getProfession() == Profession.GUARD || n.getProfession() == Profession.CAPTAIN);
            // The Mayor and guard professions only count with clear line of sight to him; a
            // watcher behind a wall doesn't.
            if (watch && e instanceof LivingEntity le && le.hasLineOfSight(dealer)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Light fingers and the followers
    // ------------------------------------------------------------------

    /** First menu opening per visit: on the config chance, he lifts 1-3 village emeralds off the player. */
    private static void lightFingers(ServerPlayer p, VillageManager mgr, Visit v) {
        // `add` returns false after the player's first open this visit, so the roll happens at
        // most once per visit even when the chance fails.
        if (!Config.on(Config.DEALER_FINGERS) || !v.fingered.add(p.getUUID())) return;
        // Marked dirty before the roll so the once-per-visit flag is saved even when nothing is
        // taken.
        Data.get(p.server).setDirty();
        // Example: a 25 percent setting means rolls 0 to 24 steal and 25 to 99 don't.
        if (p.getRandom().nextInt(100) >= (int) Config.DEALER_FINGERS_CHANCE.get()) return;
        // He aims for 1 to 3 emeralds and takes what the player has, so a player carrying 1 loses
        // only 1.
        int take = 1 + p.getRandom().nextInt(3);
        int took = 0;
        Inventory inv = p.getInventory();
        for (int s = 0; s < inv.getContainerSize() && took < take; s++) {
            ItemStack st = inv.getItem(s);
            if (MayorShop.isVillageEmerald(st, mgr.getVillageId())) {
                int n = Math.min(take - took, st.getCount());
                st.shrink(n);
                took += n;
            }
        }
        // The player only gets a message when something was taken.
        if (took > 0) {
            inv.setChanged();
            p.sendSystemMessage(Component.literal("Your purse feels lighter.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            Log.info("Black market: the Dealer lifted " + took + " emerald(s) from " + p.getGameProfile().getName());
        }
    }

    /** The follow-up: two pillager cutpurses spawn near the buyer a little while after a rare deal
     *  and go after them. */
    private record Followers(long at, UUID player) { }
    /**
     * Pending follow-ups are held only in this static list, so they are not saved and don't
     * survive a restart; an entry is removed once it runs or its player is unavailable.
     */
    private static final List<Followers> followers = new ArrayList<>();

    private static void tickFollowers(MinecraftServer server) {
        if (followers.isEmpty()) return;
        long now = server.overworld().getGameTime();
        followers.removeIf(f -> {
            // Not yet due; the entry stays for a later pass.
            if (now < f.at()) return false;
            ServerPlayer p = server.getPlayerList().getPlayer(f.player());
            // Entries for players who are offline, dead, in creative or spectating are dropped,
            // not delayed.
            if (p == null || !p.isAlive() || p.isCreative() || p.isSpectator()) return true; // gone again
            ServerLevel level = p.serverLevel();
            for (int i = 0; i < 2; i++) {
                Pillager c = EntityType.PILLAGER.create(level);
                if (c == null) continue;
                double a = level.random.nextDouble() * Math.PI * 2;
                // Two attempts at independent random angles on a circle 14 blocks out, in the
                // player's current level. Casting with `(int)` truncates toward zero, which
                // differs from `floor` for negative coordinates.
                int x = (int) (p.getX() + Math.cos(a) * 14), z = (int) (p.getZ() + Math.sin(a) * 14);
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                c.moveTo(x + 0.5, y, z + 0.5, 0, 0);
                // `finalizeSpawn` runs before the name and target are set, so the difficulty-based
                // setup applies and the later calls then override the target.
                c.finalizeSpawn(level, level.getCurrentDifficultyAt(c.blockPosition()), MobSpawnType.EVENT, null);
                c.setCustomName(Component.literal("Cutpurse"));
                c.setTarget(p);
                c.setPatrolLeader(false);
                // The add result isn't checked, so the message below goes out even if no cutpurse
                // appeared.
                level.addFreshEntity(c);
            }
            p.sendSystemMessage(Component.literal("You're being followed...")
                    .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
            Log.info("Black market: cutpurses came after " + p.getGameProfile().getName());
            // True removes the entry; each follow-up fires only once.
            return true;
        });
    }

    // ------------------------------------------------------------------
    // The page and the commands
    // ------------------------------------------------------------------

    private static final int GOLD = 0xFFE0B040;
    private static final int GREY = 0xFFAAAAAA;
    private static final int RARE = 0xFFC9A0FF;
    private static final int RED = 0xFFE07060;
    private static final int GREEN = 0xFF80D080;

    /** The page's village: the player's home village, else the one they stand in. */
    private static VillageManager pageVillage(ServerPlayer p) {
        // The home village wins; otherwise the first village in the player's level whose border
        // contains them.
        VillageManager mgr = VillageAudience.homeOf(p);
        if (mgr != null) return mgr;
        for (VillageManager m : VillageManagerRegistry.get(p.server).all())
            if (m.getLevel() == p.level() && m.contains(p.blockPosition())) return m;
        return null;
    }

    static List<MenuExpanderBridge.Line> page(ServerPlayer p) {
        List<MenuExpanderBridge.Line> out = new ArrayList<>();
        // Collects page lines as text plus a colour; 0 marks plain lines.
        BiConsumer<String, Integer> add = (t, c) -> out.add(new MenuExpanderBridge.Line(t, c));
        // When the dealer is switched off only this line is shown; a missing menu bridge still
        // shows the full page with a warning at the end.
        if (!Config.on(Config.DEALER_ON)) {
            add.accept("The Black Market Dealer is switched off on this server.", GREY);
            return out;
        }
        VillageManager mgr = pageVillage(p);

        // The Tonight section speaks about one village: the player's home village, or the one they stand in.
        add.accept("Tonight", GOLD);
        if (mgr == null) {
            add.accept("You don't belong to a village, and you're not standing in one.", GREY);
        } else {
            Visit v = Data.get(p.server).visits.get(mgr.getVillageId());
            boolean member = RaidPresence.belongs(mgr, p);
            VillageAudience.name(mgr);
            // The branches run in order: he is here now, the village is too small, a known
            // booking, then "not tonight". Only members see the booking and suspicion.
            if (v != null && v.dealer != null && v.spot != null && mgr.getBellPos() != null) {
                add.accept("He's in " + VillageAudience.inName(mgr) + " now, waiting by the " + direction(mgr.getBellPos(), v.spot) + " edge with a lantern."
                        + " He'll be gone in about " + minutesLeft(mgr.getLevel(), v) + " minute(s).", GREEN);
                // Counts rare lots with stock left, so the table reads empty once every rare lot
                // has sold.
                long rare = v.lots.stream().filter(l -> l.rare && l.left() > 0).count();
                add.accept(member ? (rare > 0 ? rare + " rare lot(s) still on his table."
                        : "His rare goods are gone; he still has supplies.")
                        : "Only the village's own people can deal with him.", GREY);
            } else if (mgr.getVillagers().size() < (int) Config.DEALER_MIN_VILLAGERS.get()) {
                add.accept(VillageAudience.startName(mgr) + " is too small for him: he only visits villages with "
                        + Config.DEALER_MIN_VILLAGERS.get() + " or more villagers (" + mgr.getVillagers().size() + " now).", GREY);
            } else if (v != null && v.nextDay >= 0 && member) {
                // A booking in the past still shows as tonight. The day comes from the village's
                // own level, the one `tickVillage` uses.
                long nights = Math.max(0, v.nextDay - day(mgr.getLevel()));
                add.accept(nights == 0 ? "Word is he'll be around tonight."
                        : nights == 1 ? "Word is he'll be around tomorrow night."
                        : "Word is he'll be around in " + nights + " nights.", GREY);
            } else {
                add.accept("Not tonight.", GREY);
            }
            if (v != null && v.suspicion > 0 && member)
                add.accept("The watch is suspicious (" + v.suspicion + "): he's staying away longer than usual.", RED);
        }

        add.accept("", 0);
        add.accept("How he works", GOLD);
        add.accept("He comes after dusk about one night in " + Config.DEALER_MIN_NIGHTS.get() + " to " + Config.DEALER_MAX_NIGHTS.get()
                + " (a quarter sooner with a level 50 Tradesman) to a quiet spot at the edge of the village, and stays "
                + Config.DEALER_STAY_HOURS.get() + " in-game hours (about "
                + Math.max(1, Math.round(stayTicks() / 1200.0)) + " minutes).", 0);
        add.accept("He takes only the village's own emeralds. Supplies cost less than the Merchant's and go into Storage; rare goods go to the buyer.", 0);
        add.accept("Rare goods are for the village's owner and officers"
                + (Config.on(Config.DEALER_FRIENDS_RARE) ? " and friends." : "."), 0);
        add.accept("His stock is set when he arrives and is the same for everyone. Once a rare lot is bought, it's gone.", 0);

        add.accept("", 0);
        add.accept("Rare goods he may bring", GOLD);
        if (Config.DEALER_MENDING.get() > 0)
            add.accept("Enchanted Book (Mending): " + MENDING_PRICE + " emeralds, a " + Config.DEALER_MENDING.get() + "% chance each visit", RARE);
        // List the configured rare pool by name.
        ServerLevel level = p.serverLevel();
        for (String line : Config.DEALER_RARE.get()) {
            // The pool is parsed here only to display it, with the same parser the roll uses, so
            // lines that wouldn't roll aren't listed.
            Lot l = parseRare(level, line);
            if (l != null)
                add.accept(l.stack.getCount() + "x " + l.stack.getHoverName().getString() + bookName(l.stack) + ": " + l.price + " emeralds", RARE);
        }
        add.accept("Each visit brings up to " + Config.DEALER_RARE_MAX.get() + " of these, plus the Mending roll.", GREY);
        if (Config.DEALER_NETHERRACK.get() > 0)
            add.accept("Supplies sometimes include " + NETHERRACK_COUNT + "x Netherrack for " + NETHERRACK_PRICE + " emeralds (a " + Config.DEALER_NETHERRACK.get() + "% chance each visit).", GREY);

        add.accept("", 0);
        add.accept("Risks", GOLD);
        if (Config.on(Config.DEALER_WATCH))
            add.accept("The watch: if a Guard, Captain or the Mayor within 16 blocks sees a rare deal, he bolts, and stays away longer.", RED);
        if (Config.on(Config.DEALER_FOLLOWED))
            add.accept("Followed home: a " + Config.DEALER_FOLLOWED_CHANCE.get() + "% chance cutpurses come after you once you've bought something rare.", RED);
        if (Config.on(Config.DEALER_FINGERS))
            add.accept("Light fingers: a " + Config.DEALER_FINGERS_CHANCE.get() + "% chance he lifts 1 to 3 of the village emeralds you carry while you browse.", RED);

        // The page still builds without the bridge; this warns that the dealer itself won't come.
        if (!MenuExpanderBridge.present()) {
            add.accept("", 0);
            add.accept("He needs ZenteTra Menu Expander on the server and your game.", RED);
        }
        return out;
    }

    /** "(Protection III)" suffix for an enchanted book, so rare lots read by name. */
    private static String bookName(ItemStack s) {
        // Non-books return an empty suffix, so the caller can append it to any lot's name.
        if (!s.is(Items.ENCHANTED_BOOK)) return "";
        try {
            ItemEnchantments ench = s.get(DataComponents.STORED_ENCHANTMENTS);
            if (ench == null || ench.isEmpty()) return "";
            // Only the first stored enchantment is named; the books built here carry a single one.
            var e = ench.entrySet().iterator().next();
            return " (" + Enchantment.getFullname(e.getKey(), e.getIntValue()).getString() + ")";
        } catch (RuntimeException e) { return ""; }
    }

    static int showPage(ServerPlayer p) {
        List<MenuExpanderBridge.Line> lines = page(p);
        // Returns 1 in both paths; when the bridge can't open the page, the lines go to chat
        // instead, with blank spacer lines skipped.
        if (MenuExpanderBridge.openPage(p, "The Black Market", lines)) return 1;
        p.sendSystemMessage(Component.literal("The Black Market").withStyle(ChatFormatting.GOLD));
        for (MenuExpanderBridge.Line l : lines)
            if (!l.text().isEmpty()) p.sendSystemMessage(Component.literal(l.text()).withStyle(ChatFormatting.GRAY));
        return 1;
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Registering "village" twice is merged by Brigadier, so "blackmarket" and "dealer" sit
        // side by side; this subcommand needs no permission.
        d.register(Commands.literal("village").then(Commands.literal("blackmarket")
                .executes(c -> showPage(c.getSource().getPlayerOrException()))));

        d.register(Commands.literal("village").then(Commands.literal("dealer")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("summon").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    VillageManager mgr = VillageAudience.homeOf(p);
                    // Falls back to the last village whose border contains the player, whereas the
                    // page takes the first.
                    if (mgr == null) for (VillageManager m : VillageManagerRegistry.get(p.server).all())
                        if (m.getLevel() == p.level() && m.contains(p.blockPosition())) mgr = m;
                    if (mgr == null) { c.getSource().sendFailure(Component.literal("Stand in a village (or own one) first.")); return 0; }
                    if (!active()) { c.getSource().sendFailure(Component.literal("The Black Market Dealer needs black_market.enabled and ZenteTra Menu Expander.")); return 0; }
                    Data data = Data.get(p.server);
                    Visit v = data.visits.computeIfAbsent(mgr.getVillageId(), k -> new Visit());
                    // Refuses while a dealer is on post, so a summon never replaces a dealer and
                    // his stock.
                    if (v.dealer != null) { c.getSource().sendFailure(Component.literal("He's already in that village.")); return 0; }
                    // Uses the normal arrival path, so the announcement and scheduled departure
                    // all apply; `arrive` doesn't check the night window or village size.
                    boolean ok = arrive(mgr.getLevel(), data, mgr, v, new Random());
                    c.getSource().sendSuccess(() -> Component.literal(ok
                            ? "The Dealer has arrived (test visit; he stays " + Config.DEALER_STAY_HOURS.get() + " in-game hours)."
                            : "Couldn't find a quiet spot on loaded village land."), true);
                    return ok ? 1 : 0;
                }))
                .then(Commands.literal("reroll").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    VillageManager mgr = VillageAudience.homeOf(p);
                    if (mgr == null) for (VillageManager m : VillageManagerRegistry.get(p.server).all())
                        if (m.getLevel() == p.level() && m.contains(p.blockPosition())) mgr = m;
                    if (mgr == null) { c.getSource().sendFailure(Component.literal("Stand in a village (or own one) first.")); return 0; }
                    Data data = Data.get(p.server);
                    Visit v = data.visits.get(mgr.getVillageId());
                    if (v == null || v.dealer == null) { c.getSource().sendFailure(Component.literal("He isn't in that village. /village dealer summon first.")); return 0; }
                    v.lots.clear();
                    // Replaces the whole table: purchase counts restart from zero, while
                    // light-fingered and whisper records stay.
                    v.lots.addAll(rollStock(mgr.getLevel(), new Random()));
                    data.setDirty();
                    StringBuilder rare = new StringBuilder();
                    // Lists the rare lots as count and name, joined by commas.
                    for (Lot l : v.lots) if (l.rare) rare.append(rare.isEmpty() ? "" : ", ").append(l.stack.getCount()).append(" ").append(l.stack.getHoverName().getString());
                    String line = "New stock: " + v.lots.size() + " lots. Rare: " + (rare.isEmpty() ? "none" : rare) + ". Reopen his menu to see it.";
                    c.getSource().sendSuccess(() -> Component.literal(line), true);
                    return 1;
                }))
                .then(Commands.literal("status").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Data data = Data.get(p.server);
                    long today = day(p.serverLevel());
                    for (VillageManager m : VillageManagerRegistry.get(p.server).all()) {
                        Visit v = data.visits.get(m.getVillageId());
                        if (v == null) continue;
                        // Covers every village with a record, including ones whose first booking
                        // is still pending; a past-due booking shows as 0 nights.
                        String line = VillageAudience.name(m) + ": "
                                + (v.dealer != null ? "visiting now (" + v.lots.size() + " lots)"
                                : "next visit in " + Math.max(0, v.nextDay - today) + " night(s)")
                                + (v.suspicion > 0 ? ", suspicion " + v.suspicion : "");
                        c.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    return 1;
                }))));
    }

    /**
     * Private so the class is used only through its static members.
     */
    private BlackMarket() { }
}
