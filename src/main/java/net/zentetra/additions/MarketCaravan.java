/*
 * Runs market deliveries as short-lived convoys. start spawns a driver and leashed mules loaded
 * with the order's stacks at a spot outside the village, and the server tick moves each convoy
 * through walking, waiting at the Stall and leaving. Live convoys exist only in the in-memory
 * active map, keyed by a random caravan id that is also written into each entity's persistent
 * data. Their cargo is mirrored into the Loads saved data under the same id. Any saved load whose
 * id has no active convoy counts as stranded and is later placed in crates, so a crash, a broken
 * convoy or shutdown turns cargo into crates. The event hooks keep the convoy's entities, saddles
 * and packs inside that flow.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.zentetra.additions.mixin.MobGoalsAccess;
import net.zentetra.additions.mixin.MuleAccess;

/**
 * A market delivery carried by a convoy: a Caravan Driver leading a line of
 * pack mules from the edge of the village to the buyer's Merchant Stall.
 *
 * On arrival the convoy waits at the Stall and the buyers can sneak-right-click
 * a mule to unload it. At dusk whatever is still on the mules is left in crates
 * beside the Stall and the convoy heads back. Cargo that finds no crate is kept
 * as a saved load and placed later.
 */
public final class MarketCaravan {
    /**
     * Only static members; never instantiated.
     */
    private MarketCaravan() {}

    /**
     * Persistent-data key on the driver and every mule whose value is the caravan id, linking a
     * loaded entity back to its entry in active and in Loads.
     */
    static final String TAG = "zentetra_additions_caravan";

    /**
     * Cargo stacks per mule; start divides the load by this to get the mule count.
     */
    private static final int SLOTS = 15; // mule inventory: slot 0 saddle, 1-15 cargo
    private static final long WALK_LIMIT = 4800;  // ticks (240 s)
    /**
     * Compared with the day time modulo 24000; from this value on, an arrived convoy that has also
     * waited UNLOAD_TIME hands off its cargo.
     */
    private static final long DUSK = 12500;
    /**
     * Also the time limit for the LEAVING stage: a convoy that hasn't reached its start spot
     * within this many ticks of leaving is removed anyway.
     */
    private static final long UNLOAD_TIME = 2400; // minimum wait at the Stall before the dusk hand-off
    /**
     * start refuses to launch when the day time modulo 24000 is above this.
     */
    private static final long LAST_START = 11300; // don't leave near night

    /**
     * Stages only move forward: WALKING to ARRIVED to LEAVING. Each change resets since.
     */
    private enum Stage { WALKING, ARRIVED, LEAVING }

    /**
     * In-memory state of one running convoy; it is never saved as a whole, only its cargo is,
     * through Loads.
     */
    private static final class Caravan {
        /**
         * Key in active and in Loads, and the value stored under TAG on each convoy entity.
         */
        final UUID id = UUID.randomUUID();
        /**
         * Village id of the buyer, used to find its VillageManager again when crates are placed.
         */
        UUID buyer;
        String village = "";
        /**
         * Level the convoy was spawned in; read for game time, day time and navigation.
         */
        ServerLevel level;
        WanderingTrader driver;
        final List<Mule> mules = new ArrayList<>();
        /**
         * start is the spawn spot and the goal of the homeward walk; stop is the Stall position.
         */
        BlockPos start, stop;
        Stage stage = Stage.WALKING;
        /**
         * Game time at which the current stage began; the walk limit, the unload wait and the
         * leaving limit are measured from it.
         */
        long since;
        /**
         * Players who ordered or belong to the buyer's market; they get the arrival and dusk
         * messages and may unload the mules.
         */
        final Set<UUID> people = new HashSet<>(); // whom to notice
    }

    /**
     * Holds only convoys started since the server last came up; an id missing here is what marks a
     * saved load as stranded.
     */
    private static final Map<UUID, Caravan> active = new HashMap<>();
    // Rate limit for the "goods are on the mules" hint.
    private static final Map<UUID, Long> hinted = new HashMap<>();

    /** Caravan cargo that must survive world restarts. */
    static final class Loads extends SavedData {
        /**
         * One block of cargo waiting for a crate: the stacks plus the buyer's village id and name,
         * which are needed to place and announce it.
         */
        static final class Load {
            UUID buyer;
            String village = "";
            final List<ItemStack> items = new ArrayList<>();
        }
        /**
         * Keyed by caravan id for a running convoy's mirror, or by a fresh random id for dusk
         * overflow; both kinds are placed by strandedCrate once their key is not in active.
         */
        final Map<UUID, Load> loads = new HashMap<>();

        /**
         * Fetched from the overworld's data storage under a fixed name, so every level's caravans
         * share one instance; it is created empty if none was saved.
         */
        static Loads get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Loads::new, Loads::load, null),
                            "zentetra_additions_caravans");
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag list = new ListTag();
            for (var e : loads.entrySet()) {
                var t = new CompoundTag();
                t.putUUID("id", e.getKey());
                t.putUUID("buyer", e.getValue().buyer);
                t.putString("village", e.getValue().village);
                var items = new ListTag();
                for (var s : e.getValue().items) {
                    // Empty stacks are left out so a cleared slot never becomes a saved entry.
                    if (!s.isEmpty()) items.add(s.save(reg));
                }
                t.put("items", items);
                list.add(t);
            }
            tag.put("loads", list);
            return tag;
        }
        static Loads load(CompoundTag tag, HolderLookup.Provider reg) {
            Loads d = new Loads();
            // Each entry is read as a compound tag, mirroring save; the caravan id comes from the
            // "id" field and becomes the map key.
            for (Tag x : tag.getList("loads", 10)) {
                CompoundTag t = (CompoundTag) x;
                Load l = new Load();
                l.buyer = t.getUUID("buyer");
                l.village = t.getString("village");
                for (Tag i : t.getList("items", 10)) {
                    ItemStack s = ItemStack.parseOptional(reg, (CompoundTag) i);
                    // Stacks that parse as empty are dropped, so a load can come back with fewer
                    // stacks than were written.
                    if (!s.isEmpty()) l.items.add(s);
                }
                d.loads.put(t.getUUID("id"), l);
            }
            return d;
        }
    }

    /** Try to launch a caravan carrying {@code load} from the buyer to {@code stop}. */
    static boolean start(MinecraftServer server, VillageManager buyer,
            List<VillageMarket.Order> orders, List<ItemStack> load, BlockPos stop) {
        // Returns false without side effects on every early exit up to the spawn of the driver, so
        // the caller can deliver the load another way.
        if (!Config.on(Config.MARKET_CARAVAN_ON)) return false;
        if (stop == null || load.isEmpty()) return false;
        // Ceiling division by SLOTS: 31 stacks give (31 + 14) / 15 = 3 mules, and 30 stacks give
        // exactly 2.
        int mules = (load.size() + SLOTS - 1) / SLOTS;
        // A load that needs more mules than the configured maximum is refused as a whole, never
        // split.
        if (mules > Config.MARKET_CARAVAN_MULES.get()) return false;
        ServerLevel level = buyer.getLevel();
        // Someone involved must be near the Stall.
        Set<UUID> people = new HashSet<>();
        for (var o : orders) if (o.player != null) people.add(o.player);
        // The recipients are the order's players plus the market's people as returned for the
        // buyer village.
        people.addAll(VillageMarket.people(buyer, false));
        // The distance is compared squared: with near = 32 a player at most 32 blocks (squared
        // distance 1024) from the Stall in the same level counts.
        double near = Config.MARKET_CARAVAN_NEAR.get();
        boolean watched = false;
        for (UUID u : people) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null && p.serverLevel() == level
                    && p.blockPosition().distSqr(stop) <= near * near) {
                watched = true;
                break;
            }
        }
        if (!watched) return false;
        // Time of day within one 24000-tick cycle, so the check works on every day of the world.
        long day = level.getDayTime() % 24000;
        if (day > LAST_START) return false;

        // A null spot means no usable ground was found on any bearing; nothing has been spawned
        // yet.
        BlockPos from = startSpot(level, buyer, stop);
        if (from == null) return false;

        Caravan c = new Caravan();
        c.buyer = buyer.getVillageId();
        c.village = VillageMarket.name(buyer);
        c.level = level;
        c.start = from;
        c.stop = stop;
        c.since = level.getGameTime();
        c.people.addAll(people);

        // Horizontal direction pointing away from the stall; the mules line up behind the driver along it.
        Vec3 back = Vec3.atCenterOf(from).subtract(Vec3.atCenterOf(stop)).multiply(1, 0, 1);
        // If the start spot sits on the Stall's column the vector is almost zero and can't be
        // normalized, so +X is used instead.
        back = back.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : back.normalize();

        // Driver first, then the mules in a line, each leashed to the one ahead.
        WanderingTrader d = EntityType.WANDERING_TRADER.create(level);
        if (d == null) return false;
        // Placed at the block centre facing back along the line toward the Stall.
        d.moveTo(from.getX() + 0.5, from.getY(), from.getZ() + 0.5,
                yaw(back.scale(-1)), 0);
        d.setCustomName(Component.literal("Caravan Driver").withStyle(ChatFormatting.GOLD));
        d.setCustomNameVisible(true);
        d.setPersistenceRequired();
        d.setDespawnDelay(1073741823);
        d.setInvulnerable(true);
        // Clearing the offers leaves the driver with no trades of its own.
        d.getOffers().clear();
        d.getPersistentData().putUUID(TAG, c.id);
        // The driver's wander target is the Stall; walkToward then drives its navigation in legs.
        d.setWanderTarget(stop);
        // If the driver can't be added, nothing else has been spawned, so returning false is
        // enough.
        if (!level.addFreshEntity(d)) return false;
        c.driver = d;

        Entity ahead = d;
        int idx = 0;
        for (int m = 0; m < mules; m++) {
            Mule mule = EntityType.MULE.create(level);
            if (mule == null) break;
            // Each mule stands 2.5 blocks further out along the away direction than the one before
            // it: 2.5, 5, 7.5 and so on from the driver.
            Vec3 at = Vec3.atBottomCenterOf(from).add(back.scale(2.5 * (m + 1)));
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(at));
            // The mule uses the surface height at its own column only when that is within 3 blocks
            // of the driver's spawn height; otherwise it takes the driver's height.
            mule.moveTo(at.x, Math.abs(ground.getY() - from.getY()) <= 3 ? ground.getY() : from.getY(),
                    at.z, yaw(back.scale(-1)), 0);
            mule.setTamed(true);
            mule.setPersistenceRequired();
            mule.setInvulnerable(true);
            mule.setChest(true);
            // The accessor mixin builds and exposes the chest inventory; createInventory must run
            // before the inventory is read.
            MuleAccess ma = (MuleAccess) mule;
            ma.zentetraAdditions$createInventory();
            SimpleContainer inv = ma.zentetraAdditions$inventory();
            // Slot 0 holds a tagged caravan saddle, which the hooks below keep from leaving the
            // convoy.
            inv.setItem(0, saddle());
            // idx runs across all mules, so stacks are packed in order: with 20 stacks the first
            // mule takes stacks 0 to 14 and the second takes 15 to 19.
            for (int s = 1; s <= SLOTS && idx < load.size(); s++) {
                inv.setItem(s, load.get(idx++).copy());
            }
            mule.getPersistentData().putUUID(TAG, c.id);
            // The mules have no goals of their own; they follow on the leash.
            ((MobGoalsAccess) mule).zentetraAdditions$goals().removeAllGoals(g -> true);
            // Leashing comes only after the mule is in the level; if adding fails the loop stops
            // and the check below decides.
            if (!level.addFreshEntity(mule)) break;
            mule.setLeashedTo(ahead, true);
            c.mules.add(mule);
            ahead = mule;
        }
        // An incomplete convoy is not run: if fewer mules than needed were spawned or not every
        // stack was packed, the driver and mules are discarded and the caller gets false.
        if (c.mules.isEmpty() || c.mules.size() < mules || idx < load.size()) {
            d.discard();
            for (Mule m : c.mules) m.discard();
            return false;
        }
        // The first save happens at once, so the cargo is in Loads before the first tick even
        // runs.
        active.put(c.id, c);
        save(server, c);
        Log.info("Village market: a caravan of " + c.mules.size() + " mule"
                + (c.mules.size() == 1 ? "" : "s") + " set off for " + c.village
                + "'s Merchant Stall from " + from.toShortString());
        return true;
    }

    /** Yaw (degrees) so an entity rendered by its yaw faces the direction {@code dir}. */
    private static float yaw(Vec3 dir) {
        // atan2 of z over x minus 90 degrees: a +Z direction gives 0 and a +X direction gives -90.
        return (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90);
    }

    private static ItemStack saddle() {
        // The custom-data flag is what isCaravanSaddle checks, which tells this saddle from any
        // ordinary one.
        ItemStack s = new ItemStack(Items.SADDLE);
        CompoundTag t = new CompoundTag();
        t.putBoolean(SADDLE_TAG, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return s;
    }

    private static final String SADDLE_TAG = "zentetra_additions_caravan_saddle";

    static boolean isCaravanSaddle(ItemStack s) {
        // True only for a saddle whose custom data carries the flag set to true; ordinary saddles
        // fail the lookup.
        if (!s.is(Items.SADDLE)) return false;
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.copyTag().getBoolean(SADDLE_TAG);
    }

    /** Start point: solid, dry ground just beyond the village edge, looking outward from the bell past the Stall. */
    private static BlockPos startSpot(ServerLevel level, VillageManager mgr, BlockPos stop) {
        // The bearing runs from the bell through the Stall; without a bell, or with the Stall on
        // the bell's column, +X is used.
        BlockPos bell = mgr.getBellPos();
        double ax = bell == null ? 1 : stop.getX() - bell.getX();
        double az = bell == null ? 0 : stop.getZ() - bell.getZ();
        if (ax * ax + az * az < 1) { ax = 1; az = 0; }
        double base = Math.atan2(az, ax);
        // Bearings are tried in this order, straight out first and then alternately further round,
        // up to directly behind.
        int[] turns = {0, 30, -30, 60, -60, 90, -90, 135, -135, 180};
        BlockPos fallback = null;
        int fallbackDist = 0;
        for (int turn : turns) {
            double a = base + Math.toRadians(turn);
            double cx = Math.cos(a), cz = Math.sin(a);
            // First point along this bearing that lies outside the village (loaded chunks only).
            int border = -1;
            // Steps of 2 blocks from 4 to 200; stops at the first unloaded chunk, leaving border
            // at -1 if no outside point was found first.
            for (int d = 4; d <= 200; d += 2) {
                BlockPos p = new BlockPos(stop.getX() + (int) Math.round(cx * d),
                        stop.getY(), stop.getZ() + (int) Math.round(cz * d));
                if (!level.hasChunkAt(p)) break;
                if (!mgr.contains(p)) { border = d; break; }
            }
            // With a border found, candidates run inward from 6 to 2 blocks past it; at border 30
            // that is distances 36 down to 32, and the outermost usable one is returned at once.
            int from = border > 0 ? border + 6 : 40;
            int to = border > 0 ? border + 2 : 18;
            // Without a border, distances 40 down to 18 are scanned while skipping building rooms;
            // the farthest hit over all bearings is kept as fallback and the scan moves to the
            // next bearing.
            for (int d = from; d >= to; d--) {
                BlockPos p = ground(level, mgr, stop, stop.getX() + (int) Math.round(cx * d),
                        stop.getZ() + (int) Math.round(cz * d), border < 0);
                if (p == null) continue;
                if (border > 0) return p;
                if (d > fallbackDist) { fallback = p; fallbackDist = d; }
                break;
            }
        }
        // Null when no bearing gave ground; a bearing with a border but no usable ground in its
        // 5-block range adds nothing to the fallback.
        return fallback;
    }

    private static BlockPos ground(ServerLevel level, VillageManager mgr, BlockPos stop,
            int x, int z, boolean notInBuildings) {
        // Unloaded columns are rejected before the heightmap is read.
        if (!level.hasChunkAt(new BlockPos(x, stop.getY(), z))) return null;
        // The heightmap gives the first free block above the surface, not counting leaves; that
        // block is the candidate standing spot.
        BlockPos p = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
        // Spots more than 16 blocks above or below the Stall are rejected.
        if (Math.abs(p.getY() - stop.getY()) > 16) return null;
        if (!level.getFluidState(p.below()).isEmpty() || !level.getFluidState(p).isEmpty()) return null;
        // The spot needs a sturdy top face beneath and two empty blocks for an entity to stand in.
        if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                || !level.isEmptyBlock(p) || !level.isEmptyBlock(p.above())) {
            return null;
        }
        // Only valid buildings are checked, so a spot inside a room of an invalid building still
        // passes.
        if (notInBuildings) {
            for (Building b : mgr.getBuildings()) {
                if (b.isValid() && b.isInRoom(p)) return null;
            }
        }
        return p;
    }

    private static void walkToward(Caravan c, BlockPos target) {
        // Long walks go in legs of at most 20 blocks.
        double dx = target.getX() + 0.5 - c.driver.getX();
        double dz = target.getZ() + 0.5 - c.driver.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        BlockPos leg = target;
        // Example: dx 30, dz 40 gives len 50, so the leg ends 12 blocks along x and 16 along z,
        // with its height from the heightmap at that column.
        if (len > 20) {
            int x = (int) Math.floor(c.driver.getX() + dx / len * 20);
            int z = (int) Math.floor(c.driver.getZ() + dz / len * 20);
            leg = c.level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
        }
        // Each leg is started only when navigation is done, so a long walk advances one leg per
        // check.
        c.driver.getNavigation().moveTo(leg.getX() + 0.5, leg.getY(), leg.getZ() + 0.5, 0.6);
    }

    // ---- the run, every tick ------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // Caravan mules face whoever walks ahead of them.
        for (Caravan c : active.values()) {
            // Runs every tick so the turning looks smooth; a failure here is ignored and the
            // convoy's logic runs on below.
            try { faceAhead(c); } catch (RuntimeException ignored) {}
        }
        // Everything below runs every 10 ticks.
        if (server.getTickCount() % 10 != 0) return;

        Loads loads = Loads.get(server);
        // Stranded loads are tried every 100 ticks; the set of keys is copied because
        // strandedCrate removes entries.
        if (!loads.loads.isEmpty() && server.getTickCount() % 100 == 0) {
            for (UUID id : List.copyOf(loads.loads.keySet())) {
                // Loads still mirrored by a running convoy are skipped; only loads whose id is not
                // in active are placed.
                if (!active.containsKey(id)) strandedCrate(server, loads, id);
            }
        }
        if (active.isEmpty()) return;
        // Copied because finish and cutShort remove from active while the loop runs.
        for (Caravan c : List.copyOf(active.values())) {
            try { tick(server, c); }
            catch (RuntimeException e) {
                // One caravan gone wrong must not freeze the others with it.
                Log.info("Village market: a caravan stopped (" + e + "), its load goes in a crate");
                cutShort(server, c);
            }
        }
    }

    private static void tick(MinecraftServer server, Caravan c) {
        // Losing the driver or any mule ends the convoy at once; its cargo stays in Loads as a
        // stranded load.
        if (gone(c.driver) || c.mules.stream().anyMatch(MarketCaravan::gone)) {
            cutShort(server, c);
            return;
        }
        long now = c.level.getGameTime();
        // Day time within the cycle, compared with DUSK in the ARRIVED stage.
        long clock = c.level.getDayTime() % 24000;
        keepTogether(c);
        keepSaddles(c);
        if (c.stage != Stage.LEAVING) save(server, c); // a working caravan must survive a crash

        switch (c.stage) {
            case WALKING -> {
                double dx = c.driver.getX() - (c.stop.getX() + 0.5);
                double dz = c.driver.getZ() - (c.stop.getZ() + 0.5);
                // Arrival is within 4 blocks horizontally of the Stall centre (squared 16), or
                // after WALK_LIMIT ticks, whichever comes first.
                if (dx * dx + dz * dz <= 16 || now - c.since > WALK_LIMIT) {
                    arrive(server, c);
                } else if (c.driver.getNavigation().isDone()) {
                    walkToward(c, c.stop);
                }
            }
            case ARRIVED -> {
                // Checked before dusk, so a pack emptied by the buyers sends the convoy home with
                // no crates at any time.
                if (empty(c)) {
                    leave(c);
                    Log.info("Village market: the caravan at " + c.village
                            + " was unloaded and heads home");
                } else if (clock >= DUSK && now - c.since >= UNLOAD_TIME) {
                    dusk(server, c);
                }
            }
            case LEAVING -> {
                double dx = c.driver.getX() - (c.start.getX() + 0.5);
                double dz = c.driver.getZ() - (c.start.getZ() + 0.5);
                // Home means within 3 blocks of the start spot (squared 9), or UNLOAD_TIME ticks
                // after leaving.
                if (dx * dx + dz * dz <= 9 || now - c.since > UNLOAD_TIME) {
                    finish(server, c);
                } else if (c.driver.getNavigation().isDone()) {
                    walkToward(c, c.start);
                }
            }
        }
    }

    private static boolean gone(Entity e) {
        // Null counts as gone, so this is also safe before a driver is set.
        return e == null || e.isRemoved() || !e.isAlive();
    }

    // ---- keeping the convoy a convoy ------------------------------------------------

    /** Turn each mule to face whoever walks ahead of it. */
    private static void faceAhead(Caravan c) {
        // A convoy that has no driver yet is left alone.
        Entity ahead = c.driver;
        if (ahead == null) return;
        for (Mule m : c.mules) {
            // At the first removed mule the rest of the line is left unturned.
            if (m.isRemoved()) return;
            double dx = ahead.getX() - m.getX();
            double dz = ahead.getZ() - m.getZ();
            // Within half a block (squared 0.25) the angle is left as it is and the mule keeps its
            // current heading.
            if (dx * dx + dz * dz > 0.25) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
                m.setYRot(yaw);
                // The previous-tick yaw is set too, so the turn isn't interpolated from the old
                // heading.
                m.yRotO = yaw;
                m.setYBodyRot(yaw);
                m.setYHeadRot(yaw);
                m.setXRot(0);
            }
            ahead = m;
        }
    }

    /** Mules that fall too far behind are pulled up, and every mule stays leashed to the one ahead. */
    private static void keepTogether(Caravan c) {
        Entity ahead = c.driver;
        for (Mule m : c.mules) {
            if (m.distanceToSqr(ahead) > 64) { // 8 blocks: the line moves as a line
                // The mule is put 2.5 blocks behind the one ahead on the line between them, at the
                // height of the one ahead.
                Vec3 back = m.position().subtract(ahead.position()).normalize().scale(2.5);
                m.teleportTo(ahead.getX() + back.x, ahead.getY(), ahead.getZ() + back.z);
            }
            // A dropped leash is tied again to the entity directly ahead, keeping the chain in
            // order.
            if (!m.isLeashed()) m.setLeashedTo(ahead, true);
            ahead = m;
        }
    }

    /** The saddle slot must never stay empty. */
    private static void keepSaddles(Caravan c) {
        for (Mule m : c.mules) {
            SimpleContainer inv = ((MuleAccess) m).zentetraAdditions$inventory();
            // A missing saddle is replaced by a new tagged one; any saddle taken out is stripped
            // by onClose.
            if (inv.getItem(0).isEmpty()) inv.setItem(0, saddle());
        }
    }

    /** Is there no cargo left on the mules? */
    private static boolean empty(Caravan c) {
        for (Mule m : c.mules) {
            SimpleContainer inv = ((MuleAccess) m).zentetraAdditions$inventory();
            // Slot 0 is skipped; a caravan saddle put into a cargo slot is not counted as cargo
            // either.
            for (int s = 1; s < inv.getContainerSize(); s++) {
                ItemStack i = inv.getItem(s);
                if (!i.isEmpty() && !isCaravanSaddle(i)) return false;
            }
        }
        return true;
    }

    /** Cargo left on the mules (saddles aside). */
    private static List<ItemStack> carried(Caravan c) {
        // Returns copies, so later changes to the mules' slots don't alter what has been recorded.
        List<ItemStack> out = new ArrayList<>();
        for (Mule m : c.mules) {
            SimpleContainer inv = ((MuleAccess) m).zentetraAdditions$inventory();
            for (int s = 1; s < inv.getContainerSize(); s++) {
                ItemStack i = inv.getItem(s);
                if (!i.isEmpty() && !isCaravanSaddle(i)) out.add(i.copy());
            }
        }
        return out;
    }

    /** Record the cargo still on the mules, so it survives a restart. */
    private static void save(MinecraftServer server, Caravan c) {
        Loads loads = Loads.get(server);
        // The entry under the caravan id is rewritten from the current packs, so stacks the buyers
        // took out vanish from the saved load as well.
        Loads.Load l = loads.loads.computeIfAbsent(c.id, k -> new Loads.Load());
        l.buyer = c.buyer;
        l.village = c.village;
        l.items.clear();
        l.items.addAll(carried(c));
        loads.setDirty();
    }

    // ---- arrival, waiting at the Stall, unloading ------------------------------------

    private static void arrive(MinecraftServer server, Caravan c) {
        // Only a timed-out walk can end more than 6 blocks (squared 36) from the Stall; a normal
        // arrival is within 4.
        if (c.driver.distanceToSqr(Vec3.atBottomCenterOf(c.stop)) > 36) {
            // Still far off (the walk timed out): the convoy appears at the Stall.
            c.driver.teleportTo(c.stop.getX() + 0.5, c.stop.getY(), c.stop.getZ() + 0.5);
            // All mules are placed on the same spot as the driver; keepTogether only pulls in
            // mules more than 8 blocks off, so they stay there.
            for (Mule m : c.mules) m.teleportTo(c.stop.getX() + 0.5, c.stop.getY(), c.stop.getZ() + 0.5);
        }
        c.stage = Stage.ARRIVED;
        // since now marks the start of the wait that UNLOAD_TIME is measured against.
        c.since = c.level.getGameTime();
        // AI is turned off so the convoy stands still while the buyers unload it.
        c.driver.setNoAi(true);
        for (Mule m : c.mules) {
            m.setNoAi(true);
            m.setDeltaMovement(Vec3.ZERO);
        }
        String at = c.stop.getX() + ", " + c.stop.getY() + ", " + c.stop.getZ();
        Component msg = Component.literal("[" + c.village + "] The market caravan has arrived at the"
                + " Merchant Stall (" + at + ") with " + c.mules.size() + " pack mule"
                + (c.mules.size() == 1 ? "" : "s") + "."
                + " Sneak and right-click a mule to unload it before dark.").withStyle(ChatFormatting.GREEN);
        for (UUID u : c.people) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            // Only players online now get the message; the rest miss it.
            if (p != null) p.sendSystemMessage(msg);
        }
        Log.info("Village market: the caravan arrived at " + c.village + "'s Merchant Stall (" + at + ")");
    }

    /** Dusk: the cargo is left in crates beside the Stall, the convoy goes home. */
    private static void dusk(MinecraftServer server, Caravan c) {
        // The cargo is copied out before the slots are cleared, so rest is the only holder of it
        // until it is placed or saved.
        List<ItemStack> rest = carried(c);
        for (Mule m : c.mules) {
            SimpleContainer inv = ((MuleAccess) m).zentetraAdditions$inventory();
            for (int s = 1; s < inv.getContainerSize(); s++) inv.setItem(s, ItemStack.EMPTY);
        }
        VillageManager mgr = VillageMarket.village(server, c.buyer);
        if (!rest.isEmpty()) {
            List<ItemStack> left = new ArrayList<>();
            // Without a loaded village manager no crate can be placed, and the whole cargo goes to
            // a saved load.
            List<BlockPos> crates = mgr == null
                    ? List.<BlockPos>of()
                    : VillageMarket.placeCrates(c.level, mgr, rest, left);
            // The part that found no crate, or all of it when no crate was placed, is stored under
            // a fresh random id; no convoy has that id, so strandedCrate places it later.
            if (crates.isEmpty() || !left.isEmpty()) {
                // Whatever found no crate is kept as a saved load and placed later.
                Loads loads = Loads.get(server);
                UUID id = UUID.randomUUID();
                Loads.Load l = new Loads.Load();
                l.buyer = c.buyer;
                l.village = c.village;
                l.items.addAll(crates.isEmpty() ? rest : left);
                loads.loads.put(id, l);
                loads.setDirty();
            }
            if (!crates.isEmpty()) {
            BlockPos b = crates.get(0);
            String at = " in a crate beside the Merchant Stall (" + b.getX() + ", " + b.getY()
                    + ", " + b.getZ() + ").";
            for (UUID u : c.people) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                // Within 64 blocks of the Stall in the same level counts as being there; everyone
                // else gets the missed-delivery wording.
                boolean there = p != null && p.serverLevel() == c.level
                        && p.blockPosition().distSqr(c.stop) <= 64.0 * 64.0;
                VillageMarket.notify(server, u, "[" + c.village + "] "
                        + (there
                        ? "It got dark before the mules were unloaded, so the driver left the rest" + at
                        : "The delivery came but you weren't there to collect it, so the driver"
                                + " left it" + at));
            }
            }
            Log.info("Village market: the caravan at " + c.village
                    + " wasn't fully unloaded by dusk; " + rest.size() + " stacks left in a crate");
        }
        // Runs whether or not anything was left on the mules.
        leave(c);
    }

    private static void leave(Caravan c) {
        c.stage = Stage.LEAVING;
        c.since = c.level.getGameTime();
        // AI comes back on and the driver heads to its start spot.
        c.driver.setNoAi(false);
        c.driver.setWanderTarget(c.start);
        walkToward(c, c.start);
        for (Mule m : c.mules) m.setNoAi(false);
        // The mirrored load is dropped: the packs are empty now, either unloaded by the buyers or
        // moved by dusk into crates or a new load.
        Loads.get(c.level.getServer()).loads.remove(c.id);
        Loads.get(c.level.getServer()).setDirty();
    }

    private static void finish(MinecraftServer server, Caravan c) {
        // The convoy leaves the world only here, once it is home or out of time.
        for (Mule m : c.mules) if (!m.isRemoved()) m.discard();
        if (!c.driver.isRemoved()) c.driver.discard();
        active.remove(c.id);
        // Removing the load as well as the active entry keeps an empty record from lingering in
        // the saved data.
        Loads.get(server).loads.remove(c.id);
        Loads.get(server).setDirty();
    }

    /** The convoy can't finish the job: record what is still on the mules (it is
        placed later as a stranded load), then remove the convoy. */
    private static void cutShort(MinecraftServer server, Caravan c) {
        // A last save is taken only while every entity is present; otherwise the mirror from the
        // previous tick stands, and a LEAVING convoy has no load left to record.
        if (c.stage != Stage.LEAVING && !gone(c.driver) && c.mules.stream().noneMatch(MarketCaravan::gone)) {
            save(server, c); // one final account for the goods
        }
        for (Mule m : c.mules) {
            if (!m.isRemoved()) {
                ((MuleAccess) m).zentetraAdditions$inventory().clearContent();
                m.discard();
            }
        }
        if (c.driver != null && !c.driver.isRemoved()) c.driver.discard();
        // Only the active entry is removed; the Load under the caravan id stays and becomes
        // stranded on a later pass.
        active.remove(c.id);
    }

    /** Place a load whose caravan no longer runs in crates beside the buyer's Stall;
        if the village isn't loaded or no crate fits, it is tried again later. */
    private static void strandedCrate(MinecraftServer server, Loads loads, UUID id) {
        Loads.Load l = loads.loads.get(id);
        if (l == null) return;
        // An empty load has nothing to place and is simply dropped.
        if (l.items.isEmpty()) {
            loads.loads.remove(id);
            loads.setDirty();
            return;
        }
        VillageManager mgr = VillageMarket.village(server, l.buyer);
        if (mgr == null) return; // the village is not loaded; try again in five seconds
        List<ItemStack> left = new ArrayList<>();
        List<BlockPos> crates = VillageMarket.placeCrates(mgr.getLevel(), mgr, l.items, left);
        // With no crate placed the load stays unchanged for the next pass.
        if (crates.isEmpty()) return;
        l.items.clear();
        // What didn't fit stays under the same id and is tried again; the id is removed only once
        // everything is placed.
        l.items.addAll(left);
        if (left.isEmpty()) loads.loads.remove(id);
        loads.setDirty();
        BlockPos b = crates.get(0);
        String text = "[" + l.village + "] The market caravan couldn't stay, so its load was left in"
                + " a crate beside the Merchant Stall (" + b.getX() + ", " + b.getY() + ", "
                + b.getZ() + ").";
        // Sent through the village notification rather than a convoy's people list, since no
        // convoy exists by now.
        VillageMarket.notifyVillage(server, mgr, false, text);
        Log.info("Village market: a caravan's load (" + crates.size() + " crate"
                + (crates.size() == 1 ? "" : "s") + ") was left at " + l.village + " "
                + b.toShortString());
    }

    // ---- event hooks ---------------------------------------------------------------

    static void onJoin(EntityJoinLevelEvent e) {
        Entity entity = e.getEntity();
        // Caravan saddles never exist as dropped items.
        if (entity instanceof ItemEntity item && isCaravanSaddle(item.getItem())) {
            e.setCanceled(true);
            return;
        }
        // Only entities carrying the caravan tag and loaded from disk are checked; fresh spawns by
        // start pass through.
        if (!e.loadedFromDisk() || !entity.getPersistentData().hasUUID(TAG)) return;
        // A chunk reload of a running convoy's entities is allowed, since the convoy still tracks
        // them.
        if (active.containsKey(entity.getPersistentData().getUUID(TAG))) return; // belongs to a running caravan
        // Left over from a caravan that no longer runs (e.g. after a restart): empty it and keep it out.
        if (entity instanceof Mule m) ((MuleAccess) m).zentetraAdditions$inventory().clearContent();
        e.setCanceled(true);
    }

    /** Sneak-right-clicking a mule of an arrived caravan opens its pack for the
        buyers; everything else aimed at caravan animals is blocked. */
    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        Entity t = e.getTarget();
        if (!(e.getEntity() instanceof ServerPlayer p) || !t.getPersistentData().hasUUID(TAG)) return;
        String no = null;
        // Sneak-use on a mule is the only interaction that can pass; anything else on a tagged
        // entity is cancelled.
        if (t instanceof Mule && p.isSecondaryUseActive()) {
            Caravan c = active.get(t.getPersistentData().getUUID(TAG));
            VillageManager mgr = c == null ? null : VillageMarket.village(p.server, c.buyer);
            // Unloading is open to the players recorded on the convoy and to members of the buyer
            // village, if that village is loaded.
            boolean theirs = c != null && (c.people.contains(p.getUUID())
                    || mgr != null && VillageMarket.member(mgr, p.getUUID()));
            // Returning without cancelling lets the game open the mule's pack.
            if (theirs && c.stage == Stage.ARRIVED) return; // let the inventory open
            // The refusal explains why: no running convoy, not the buyer's delivery, or a convoy
            // that isn't at the Stall.
            no = c == null ? "This mule isn't carrying anything."
                    : !theirs ? "This delivery is for " + c.village + "."
                    : "The mule is packed up for the road.";
        }
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (no != null) {
            p.sendSystemMessage(Component.literal(no).withStyle(ChatFormatting.GRAY));
            return;
        }
        long now = p.serverLevel().getGameTime();
        Long last = hinted.get(p.getUUID());
        // The hint goes out at most once every 60 game ticks per player.
        if (last != null && now - last < 60) return;
        hinted.put(p.getUUID(), now);
        // The driver gets its own hint text; a mule clicked without sneaking gets the plain one.
        p.sendSystemMessage(Component.literal(t instanceof WanderingTrader
                ? "Caravan Driver: Your goods are on the mules. Sneak and right-click a mule to unload it."
                : "Sneak and right-click the mule to open its pack.").withStyle(ChatFormatting.GRAY));
    }

    /** Caravan saddles taken out of a mule's pack are removed from the player when
        a container closes. Only checked while a caravan is active. */
    static void onClose(PlayerContainerEvent.Close e) {
        // Runs for every container a player closes while any convoy is active.
        if (!(e.getEntity() instanceof ServerPlayer p) || active.isEmpty()) return;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Every slot of the player's inventory is scanned, so a caravan saddle is removed
            // wherever it was put.
            if (isCaravanSaddle(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        }
        // The stack held on the cursor is checked too, since it is outside the inventory slots.
        if (isCaravanSaddle(p.containerMenu.getCarried())) p.containerMenu.setCarried(ItemStack.EMPTY);
    }

    static void onStopping(MinecraftServer server) {
        // Record each caravan's cargo and remove the convoys; the saved loads are placed as crates later.
        for (Caravan c : List.copyOf(active.values())) cutShort(server, c);
    }
}
