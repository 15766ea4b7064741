// Stand-in for Minecraft: Level (plain: blocks per section, chunks made on first use, block entities, entities in a list,
// time, weather, rules, explosions; a block change with neighbour updates posts NeoForge's NeighborNotifyEvent).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level {
    /** What an explosion does to blocks: nothing, or break them as TNT does. */
    public enum ExplosionInteraction { NONE, TNT }

    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    /** Sections of 16x16x16 blocks by packed (chunk x, section y, chunk z); missing blocks are air. */
    private final Map<Long, LevelChunkSection> sections = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Block light sources by packed position, with their emission. */
    private final Map<Long, Integer> lightSources = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    protected Holder<Biome> biome = Holder.direct(Biome.PLAINS);
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public abstract MinecraftServer getServer();
    public boolean isClientSide() { return false; }
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RandomSource getRandom() { return random; }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return getServer().registryAccess(); }
    public DamageSources damageSources() { return damageSources; }
    public Difficulty getDifficulty() { return getServer().getDifficulty(); }

    // --- time and weather ---

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    /** Day from tick 0 to 12999 of each 24000, night after. */
    public boolean isDay() { return dimensionType.hasSkyLight() && Math.floorMod(dayTime, 24000L) < 13000L; }
    public boolean isNight() { return dimensionType.hasSkyLight() && !isDay(); }
    public boolean isRaining() { return raining; }

    // --- heights ---

    public int getMinBuildHeight() { return dimensionType.minY(); }
    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }
    public int getSectionYFromSectionIndex(int index) { return (getMinBuildHeight() >> 4) + index; }
    public int getSectionsCount() { return dimensionType.height() >> 4; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    // --- chunks ---

    public boolean isLoaded(BlockPos pos) { return loadedChunks.contains(ChunkPos.asLong(pos)); }
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }
    public boolean hasChunk(int cx, int cz) { return loadedChunks.contains(ChunkPos.asLong(cx, cz)); }
    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int cx = Math.min(from.getX(), to.getX()) >> 4; cx <= Math.max(from.getX(), to.getX()) >> 4; cx++)
            for (int cz = Math.min(from.getZ(), to.getZ()) >> 4; cz <= Math.max(from.getZ(), to.getZ()) >> 4; cz++)
                if (!hasChunk(cx, cz)) return false;
        return true;
    }
    /** Loads (marks present) the chunk, making it first if it is new, and returns a view of it. */
    public LevelChunk getChunk(int cx, int cz) {
        loadChunk(cx, cz);
        return new LevelChunk(this, new ChunkPos(cx, cz));
    }
    private void loadChunk(int cx, int cz) {
        if (loadedChunks.add(ChunkPos.asLong(cx, cz))) makeChunk(new ChunkPos(cx, cz));
    }
    /** Fills a chunk made now, as its generator would (nothing here; a server level asks its generator). */
    protected void makeChunk(ChunkPos pos) {}
    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /** The section at the index (0 = lowest), or null when nothing was ever placed in it. */
    public LevelChunkSection getSection(int cx, int sectionIndex, int cz) {
        return sections.get(BlockPos.asLong(cx, getSectionYFromSectionIndex(sectionIndex), cz));
    }

    // --- blocks ---

    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection s = sections.get(BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** Puts the state there (loading the chunk), replacing the block entity as the new block needs; false outside the build height or when unchanged.
     *  With UPDATE_NEIGHBORS, NeoForge's NeighborNotifyEvent is posted for the changed block, as NeoForge does when neighbours are updated. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        long sk = BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        sections.computeIfAbsent(sk, k -> new LevelChunkSection()).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        long key = pos.asLong();
        int light = lightEmission(state);
        if (light > 0) lightSources.put(key, light); else lightSources.remove(key);
        BlockEntity be = blockEntities.get(key);
        if (old.getBlock() != state.getBlock() || be == null && state.hasBlockEntity()) {
            if (be != null) { blockEntities.remove(key); be.setRemoved(); }
            if (state.hasBlockEntity()) {
                BlockEntity made = state.getBlock().newBlockEntity(pos.immutable(), state);
                if (made != null) { made.setLevel(this); blockEntities.put(key, made); }
            }
        } else if (be != null) {
            be.setBlockState(state);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos.immutable(), state));
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL); }
    /** Breaks the block, dropping its item when asked; false when there was nothing to break. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState s = getBlockState(pos);
        if (s.isAir() || s.liquid()) return false;
        if (drop && s.getBlock().asItem() != net.minecraft.world.item.Items.AIR)
            Block.popResource(this, pos, new net.minecraft.world.item.ItemStack(s.getBlock()));
        return setBlock(pos, s.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
    }
    /** Tells viewers the block changed; nothing is sent over a network here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    /** A world event (sound and particles) at the position; nothing is shown here. */
    public void levelEvent(int type, BlockPos pos, int data) {}

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** One above the highest block in the column that counts for the heightmap, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        for (int si = getSectionsCount() - 1; si >= 0; si--) {
            LevelChunkSection s = getSection(cx, si, cz);
            if (s == null || s.hasOnlyAir()) continue;
            int base = getSectionYFromSectionIndex(si) << 4;
            for (int y = 15; y >= 0; y--) if (type.isOpaque(s.getBlockState(x & 15, y, z & 15))) return base + y + 1;
        }
        return getMinBuildHeight();
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /** Block light: the strongest source minus its walking distance; sky light: 15 under open sky. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        int best = 0;
        for (var e : lightSources.entrySet()) {
            long k = e.getKey();
            int d = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY()) + Math.abs(BlockPos.getZ(k) - pos.getZ());
            best = Math.max(best, e.getValue() - d);
        }
        return best;
    }
    private static int lightEmission(BlockState s) {
        if (s.hasProperty(BlockStateProperties.LIT) && !s.getValue(BlockStateProperties.LIT)) return 0;
        return switch (s.getBlock().getIdString()) {
            case "minecraft:torch", "minecraft:wall_torch" -> 14;
            case "minecraft:furnace", "minecraft:blast_furnace" -> 13;
            case "minecraft:lantern", "minecraft:campfire", "minecraft:fire", "minecraft:lava", "minecraft:glowstone" -> 15;
            case "minecraft:soul_lantern", "minecraft:soul_fire", "minecraft:soul_torch" -> 10;
            case "minecraft:glow_lichen" -> 7;
            case "minecraft:light" -> s.getValue(BlockStateProperties.LEVEL);
            default -> 0;
        };
    }

    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // --- entities ---

    /** Adds the entity to this level (setting its level); false when one with its UUID is already here or when
     *  NeoForge's EntityJoinLevelEvent, posted first as NeoForge does, is cancelled. */
    public boolean addFreshEntity(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (!e.isRemoved() && e.getUUID().equals(id)) return e;
        return null;
    }
    public Iterable<Entity> getAllEntities() { return liveEntities(); }
    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities())
            if (cls.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
    public abstract List<? extends Player> players();
    public Player getNearestPlayer(Entity from, double maxDistance) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p == from || p.isRemoved()) continue;
            double d = p.distanceToSqr(from);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    /** True when no entity's box and no colliding block overlaps the box. */
    public boolean noCollision(AABB box) {
        for (Entity e : liveEntities()) if (e.getBoundingBox().intersects(box)) return false;
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return false;
                }
        return true;
    }

    /**
     * An explosion, plainly: the blocks within the radius that it can break (not air, fluids or unbreakable ones) and
     * the entities within twice the radius, in lists that NeoForge's ExplosionEvent.Detonate may trim; then each
     * entity is hurt by how near it was (as the game reckons it, always in the open) and the blocks go, dropping nothing.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction == ExplosionInteraction.NONE
                ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY_WITH_DECAY);
        List<BlockPos> blocks = explosion.getToBlow();
        BlockPos c = BlockPos.containing(x, y, z);
        int r = (int) Math.ceil(radius);
        if (explosion.interactsWithBlocks()) for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            BlockState s = getBlockState(p);
            if (!s.isAir() && !s.liquid() && s.getBlock().defaultDestroyTime() >= 0 && p.distToCenterSqr(x, y, z) <= radius * radius)
                blocks.add(p.immutable());
        }
        double reach = radius * 2;
        List<Entity> hit = getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.distanceToSqr(x, y, z) <= reach * reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, blocks, hit));
        for (Entity e : hit) {
            double impact = 1 - Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            e.hurt(damageSources.explosion(source, explosion.getIndirectSourceEntity()), (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
        }
        for (BlockPos p : blocks) removeBlock(p, false);
        return explosion;
    }

    /** A sound at the block for nearby players; nothing is played here. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
