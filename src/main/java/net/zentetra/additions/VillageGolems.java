/*
 * Runs a periodic pass that may spawn one iron golem per village, near a randomly chosen adult
 * villager. It needs enough other villagers nearby, no golem already close, room under the
 * village's golem cap, and a reachable outdoor spot. Per-village rosters map golem UUIDs to packed
 * last-seen positions in the Data saved data on the overworld. summoned prunes and adopts entries
 * before the cap is compared, track adds spawned golems, and onDeath removes dead ones from every
 * roster. Spots come from nav graph nodes filtered by ground and clearance; reachability is
 * checked last.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.NavCells;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Spawns iron golems in villages where a group of villagers has gathered, up
 * to a configured cap per village, and keeps track of them across restarts.
 *
 * <p>Tracking scans the border box but never claims a golem that another
 * village already tracks, so overlapping villages don't fight over a golem.
 * A golem near no village and homed to none is left completely alone.
 */
final class VillageGolems {

    /**
     * Counts tick calls since the last pass; one counter shared by every caller, reset to 0 when a
     * pass runs.
     */
    private static int ticks;

    /** Blocks of clearance a patrol keeps from any village building. */
    private static final int BUILDING_MARGIN = 3;

    /** Blocks of clearance a patrol keeps from a farm or pen. */
    private static final int FARM_MARGIN = 2;

    /**
     * One golem cap from two sources: the smaller of them, where zero or less
     * means that source sets no cap.
     */
    static int capped(int server, int village) {
        // Server 5 with village 0 gives 5, server 0 with village 3 gives 3, and 5 with 3 gives 3.
        // When both are zero or less, the village value comes back, and tick treats it as no cap
        // because it checks max only when above 0.
        if (server <= 0) return village;
        if (village <= 0) return server;
        return Math.min(server, village);
    }

    private VillageGolems() {}

    static void tick(MinecraftServer server) {
        // The pass runs once the counter reaches the configured seconds times 20: with one call
        // per game tick, 30 seconds means every 600 calls. While the feature is off,
        // short-circuiting leaves the counter unchanged.
        if (!Config.on(Config.GOLEMS_ON) || ++ticks < Config.GOLEMS_SECONDS.get() * 20) return;
        ticks = 0;
        // Loaded once per pass and shared by every village's cap check and tracking.
        Data data = Data.get(server);
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            // The per-village switch defaults to true, so villages without that setting still get
            // golems.
            if (!MenuExpanderBridge.villageBool(mgr, "additions.golems", true)) continue;
            // Villages whose raids are set to hard get no extra golems.
            if (hardRaids(mgr)) continue;
            if (VillageManagerRegistry.get(server).isVillageDormantOrReconciling(mgr.getVillageId())) {
                continue;
            }

            // Only living adult puppets in a server level count; villagers without a puppet are
            // ignored, and a village with none is skipped.
            List<NpcEntity> loaded = new ArrayList<>();
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity n = m.puppet();
                if (n != null && n.isAlive() && !n.isBaby() && n.level() instanceof ServerLevel) loaded.add(n);
            }
            if (loaded.isEmpty()) continue;

            // Pick one villager at random and require the group to be around it.
            NpcEntity v = loaded.get(server.overworld().random.nextInt(loaded.size()));
            // The chosen villager's level is where every later check and the spawn happen.
            ServerLevel level = (ServerLevel) v.level();
            // Spawn rules are read here, never bypassed: a server that has turned
            // mobs off has asked for no golems.
            if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) continue;

            // Ten blocks around the chosen villager; the villager itself and babies are not
            // counted.
            AABB near = v.getBoundingBox().inflate(10);
            int others = level.getEntitiesOfClass(NpcEntity.class, near,
                    o -> o != v && o.isAlive() && !o.isBaby()).size();

            // With a monster nearby, two other villagers are enough instead of
            // the configured group size.
            boolean scared = !level.getEntitiesOfClass(Mob.class, v.getBoundingBox().inflate(8),
                    m -> m instanceof Enemy && m.isAlive()).isEmpty();
            // The chosen villager is the group's first member, hence minus one: a group setting of
            // 5 needs 4 others, and a monster within 8 blocks lowers that to 2.
            int need = scared ? 2 : Config.GOLEMS_GROUP.get() - 1;
            if (others < need) continue;

            // Skip when an iron golem is already close by.
            if (!level.getEntitiesOfClass(IronGolem.class, v.getBoundingBox().inflate(16, 13, 16)).isEmpty()) {
                continue;
            }

            // A result of zero or less skips the cap check entirely.
            int max = capped(Config.GOLEMS_MAX.get(), MenuExpanderBridge.villageInt(mgr, "additions.golems_max", 0));
            // summoned also prunes and adopts roster entries, so the count compared here is
            // current.
            if (max > 0 && summoned(level, mgr, data) >= max) continue;

            BlockPos spot = outdoorSpot(level, mgr, v.blockPosition());
            if (spot == null) continue; // the village has no free ground to stand on

            // Tracked only when spawnAt actually added the golem to the world.
            IronGolem golem = spawnAt(level, spot);
            if (golem != null) data.track(mgr.getVillageId(), golem);
        }
    }

    /** True when the village's raid difficulty is hard; looked up reflectively to avoid a compile-time link. */
    static boolean hardRaids(VillageManager mgr) {
        // Walks raids().difficulty().isHard() by reflection. A missing method, a null, a wrong
        // type or any other failure gives false, which lets golems spawn.
        try {
            Object raids = mgr.getClass().getMethod("raids").invoke(mgr);
            Object difficulty = raids.getClass().getMethod("difficulty").invoke(raids);
            return (boolean) difficulty.getClass().getMethod("isHard").invoke(difficulty);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The number of golems this village has: drops dead ones from its roster
     * and adopts untracked golems on its land or homed to it.
     */
    static int summoned(ServerLevel level, VillageManager mgr, Data data) {
        // The roster is created on first use, so a village without golems gets an empty map stored
        // in the data.
        UUID id = mgr.getVillageId();
        Map<UUID, Long> mine = data.golems.computeIfAbsent(id, k -> new HashMap<>());
        // A loaded golem is removed if dead, otherwise its position is refreshed. An unloaded one
        // is dropped only once its last position is entity-ticking, since a golem there would have
        // been found by getEntity.
        boolean changed = mine.entrySet().removeIf(entry -> {
            Entity e = level.getEntity(entry.getKey());
            if (e instanceof IronGolem g) {
                if (!g.isAlive()) return true;
                entry.setValue(g.blockPosition().asLong());
                return false;
            }
            // Absent is not dead: a golem that isn't loaded is kept until its
            // last known position is entity-ticking without it being there.
            return level.isPositionEntityTicking(BlockPos.of(entry.getValue()));
        });

        // Adopt golems on this village's land or homed to it. Villages overlap,
        // so a golem another village already tracks stays with that village.
        AABB box = mgr.borderBounds();
        // The border box grows 64 blocks up and down, so golems on hills or in pits still count as
        // on the land. A village without a border can only adopt golems homed to it.
        AABB land = box == null ? null : box.inflate(0, 64, 0);
        // Player-built golems are never adopted, so they never count toward the cap.
        for (IronGolem g : level.getEntities(EntityType.IRON_GOLEM, g ->
                g.isAlive() && !g.isPlayerCreated()
                        && ((land != null && land.contains(g.position())) || id.equals(homeOf(g))))) {
            if (!mine.containsKey(g.getUUID()) && !data.trackedElsewhere(g.getUUID(), id)) {
                mine.put(g.getUUID(), g.blockPosition().asLong());
                changed = true;
            }
        }
        // Asks for a save only when pruning or adopting changed the roster.
        if (changed) data.setDirty();
        return mine.size();
    }

    /** Forgets a dead golem in every village's roster. */
    static void onDeath(LivingDeathEvent e) {
        // Removes the UUID from every roster, marking the data dirty for each roster it was in.
        if (e.getEntity() instanceof IronGolem g && g.level() instanceof ServerLevel level) {
            Data data = Data.get(level.getServer());
            for (Map<UUID, Long> mine : data.golems.values()) {
                if (mine.remove(g.getUUID()) != null) data.setDirty();
            }
        }
    }

    /** The village a golem is homed to by its persistent data, or null. */
    private static UUID homeOf(IronGolem g) {
        // getCompound gives an empty tag for a missing key, so a golem without this data returns
        // null.
        var home = g.getPersistentData().getCompound("dynamicvillages_golem_home");
        return home.hasUUID("Village") ? home.getUUID("Village") : null;
    }

    /**
     * A place for the golem to stand, or null. Taken from the village's own nav
     * graph and checked to be reachable from its root node, so a golem is never
     * dropped in a compartment of its own.
     */
    static BlockPos outdoorSpot(ServerLevel level, VillageManager mgr, BlockPos around) {
        // Without a graph or root node, reachability can't be checked, so no golem is placed.
        NavGraph graph = mgr.graph();
        if (graph == null) return null;
        NavNode root = graph.rootNode();
        if (root == null) return null;

        // Prefer natural ground; other solid ground is the fallback.
        List<BlockPos> natural = new ArrayList<>();
        List<BlockPos> other = new ArrayList<>();
        // Keeps routable, non-avoided, loaded nodes standing on a sturdy top face that is not
        // leaves, impermeable, planks, wooden slab, wool or bed. The feet block must also hold no
        // fluid and leave room for the golem's spawn box.
        for (NavNode node : graph.nodesInBox(around, 16, 6)) {
            if (!node.isRoutable() || node.isAvoidedSurface()) continue;
            BlockPos feet = node.feetPos();
            if (!level.isLoaded(feet)) continue;
            BlockState ground = level.getBlockState(feet.below());
            if (!ground.isFaceSturdy(level, feet.below(), Direction.UP)) continue;
            if (ground.is(BlockTags.LEAVES) || ground.is(BlockTags.IMPERMEABLE)
                    || ground.is(BlockTags.PLANKS) || ground.is(BlockTags.WOODEN_SLABS)
                    || ground.is(BlockTags.WOOL) || ground.is(BlockTags.BEDS)) continue;
            if (!level.getFluidState(feet).isEmpty()) continue;
            if (!level.noCollision(EntityType.IRON_GOLEM
                    .getSpawnAABB(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5))) continue;
            (naturalGround(ground) ? natural : other).add(feet);
        }
        // Seeded from the level's random so both lists shuffle from one sequence; shuffling
        // spreads golems over the village instead of always using the first node.
        Random rng = new Random(level.random.nextLong());
        Collections.shuffle(natural, rng);
        Collections.shuffle(other, rng);
        // Every natural spot is tried before any other; null only when no spot in either list
        // passes.
        BlockPos spot = firstGood(level, mgr, graph, root, natural);
        return spot != null ? spot : firstGood(level, mgr, graph, root, other);
    }

    private static BlockPos firstGood(ServerLevel level, VillageManager mgr, NavGraph graph,
                                      NavNode root, List<BlockPos> spots) {
        // Returns the first spot, in shuffled order, that is clear of buildings and farms and is
        // reachable.
        for (BlockPos feet : spots) {
            if (nearBuilding(mgr, feet) || nearFarmOrFence(level, feet)) continue;
            // Checked last, because it is the expensive part.
            if (walkable(graph, root, feet)) return feet;
        }
        return null;
    }

    private static boolean naturalGround(BlockState ground) {
        // Dirt-tagged blocks other than mud and moss, plus path, gravel and sand.
        return (ground.is(BlockTags.DIRT) && !ground.is(Blocks.MUD) && !ground.is(Blocks.MOSS_BLOCK))
                || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.GRAVEL) || ground.is(BlockTags.SAND);
    }

    /** Whether the spot lies within a few blocks of any building's room box. */
    private static boolean nearBuilding(VillageManager mgr, BlockPos feet) {
        for (Building b : mgr.getBuildings()) {
            AABB box = b.roomBox();
            // Room boxes grow 3 blocks sideways and 4 up and down, tested at the spot's block
            // centre. A box ending at x=10 rejects spots up to x=12 (centre 12.5 < 13) and accepts
            // x=13.
            if (box != null && box.inflate(BUILDING_MARGIN, 4, BUILDING_MARGIN)
                    .contains(feet.getX() + .5, feet.getY() + .5, feet.getZ() + .5)) {
                return true;
            }
        }
        return false;
    }

    private static boolean nearFarmOrFence(ServerLevel level, BlockPos feet) {
        // Scans a 5 by 5 area from one layer below the feet to one above: 75 block lookups per
        // spot.
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-FARM_MARGIN, -1, -FARM_MARGIN),
                feet.offset(FARM_MARGIN, 1, FARM_MARGIN))) {
            BlockState s = level.getBlockState(p);
            Block b = s.getBlock();
            if (b instanceof FarmBlock || b instanceof CropBlock
                    || b instanceof FenceBlock || b instanceof FenceGateBlock
                    || b instanceof WallBlock || s.is(BlockTags.CROPS)) {
                return true;
            }
        }
        return false;
    }

    private static boolean walkable(NavGraph graph, NavNode root, BlockPos feet) {
        try {
            // The spot must be a routable node whose cell is accessible, reaches the root and is
            // no island. Any runtime failure in the graph counts as not walkable.
            NavNode node = graph.nodeAt(feet.getX(), feet.getY(), feet.getZ());
            if (node == null || !node.isRoutable()) return false;
            NavCells cells = graph.cells();
            return cells.accessible(node) && cells.reaches(node, root) && !cells.isIsland(node);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static IronGolem spawnAt(ServerLevel level, BlockPos feet) {
        // Created without being added to the world, so a failed check below can discard it before
        // it ever appears.
        IronGolem golem = EntityType.IRON_GOLEM.create(level, null, feet, MobSpawnType.MOB_SUMMONED,
                false, false);
        if (golem == null) return null;
        // Both the spawn-rule and obstruction checks must pass; otherwise the entity is discarded
        // and null tells tick not to track it.
        if (golem.checkSpawnRules(level, MobSpawnType.MOB_SUMMONED)
                && golem.checkSpawnObstruction(level)) {
            level.addFreshEntityWithPassengers(golem);
            golem.playAmbientSound();
            return golem;
        }
        golem.discard();
        return null;
    }

    /** Which golems belong to which village, and where each was last seen. */
    static final class Data extends SavedData {
        /**
         * Village UUID to a map of golem UUID to last-seen BlockPos packed by asLong.
         */
        final Map<UUID, Map<UUID, Long>> golems = new HashMap<>();

        static Data get(MinecraftServer s) {
            // One instance per server in the overworld's data storage, under a fixed name. load
            // runs when saved data exists; otherwise a new empty Data is used.
            return s.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, Data::load, null), "zentetra_additions_golems");
        }

        void track(UUID village, IronGolem g) {
            // Overwrites any earlier position for this golem and asks for a save.
            golems.computeIfAbsent(village, k -> new HashMap<>()).put(g.getUUID(), g.blockPosition().asLong());
            setDirty();
        }

        /** True when this golem is already tracked for a different village. */
        boolean trackedElsewhere(UUID golem, UUID village) {
            // Scans every roster except the given village's, so a golem's own entry never counts.
            for (var entry : golems.entrySet()) {
                if (!entry.getKey().equals(village) && entry.getValue().containsKey(golem)) return true;
            }
            return false;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Flattens the nested map into one list of entries holding village, golem and pos.
            ListTag list = new ListTag();
            for (var village : golems.entrySet()) for (var golem : village.getValue().entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("village", village.getKey());
                t.putUUID("golem", golem.getKey());
                t.putLong("pos", golem.getValue());
                list.add(t);
            }
            tag.put("golems", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // Rebuilds the nested map; entries lacking either UUID are skipped, and a missing pos
            // reads as 0.
            for (Tag t : tag.getList("golems", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                if (c.hasUUID("village") && c.hasUUID("golem")) {
                    d.golems.computeIfAbsent(c.getUUID("village"), k -> new HashMap<>())
                            .put(c.getUUID("golem"), c.getLong("pos"));
                }
            }
            return d;
        }
    }
}
