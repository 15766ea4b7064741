// Stand-in for Minecraft: ServerLevel (plain: a Level of a server, with its players, saved data, a tick that advances time
// and keeps the chunks around each player loaded (those within the simulation distance, and the spawn chunk, count as
// entity-ticking), and new chunks filled by its level stem's generator).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private BlockPos spawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(
                DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"),
                server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return this; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** A chunk made now is filled by the generator of this dimension's level stem, as the world was set up. */
    @Override
    protected void makeChunk(ChunkPos pos) {
        LevelStem stem = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM).get(dimension.location());
        if (stem != null) stem.generator().fill(this, pos);
    }

    /** One tick: game time goes up, day time too while the daylight cycle runs; the chunks around each player are loaded;
     *  removed entities leave. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (ServerPlayer p : players()) chunkSource.move(p);
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        entities.removeIf(Entity::isRemoved);
    }

    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos.immutable(); }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0f);
    }

    // --- players and entities ---

    /** Puts a player who joined or moved here into the level, with the chunks around it loaded. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        chunkSource.move(player);
    }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public void addFreshEntityWithPassengers(Entity entity) { tryAddFreshEntityWithPassengers(entity); }
    /** Adds the entity and its passengers; false (adding nothing) when its UUID is already in the level. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        addFreshEntity(entity);
        for (Entity p : entity.getPassengers()) tryAddFreshEntityWithPassengers(p);
        return true;
    }

    /** Whether entities there tick, as the game answers: its chunk is loaded, and it is the world spawn's chunk (the
     *  game's spawn ticket, at the default spawnChunkRadius of 2, keeps entities ticking in that one chunk) or within the
     *  server's simulation distance of a player. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        if (!isLoaded(pos)) return false;
        if (chunksApart(spawnPos, pos) == 0) return true;
        for (ServerPlayer p : players())
            if (chunksApart(p.blockPosition(), pos) <= server.getPlayerList().getSimulationDistance()) return true;
        return false;
    }

    private static int chunksApart(BlockPos a, BlockPos b) {
        return Math.max(Math.abs((a.getX() >> 4) - (b.getX() >> 4)), Math.abs((a.getZ() >> 4) - (b.getZ() >> 4)));
    }
    public boolean areEntitiesLoaded(long chunkPos) { return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)); }

    /** Particles for nearby players; none are shown here. Returns how many players would see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32 * 32) n++;
        return n;
    }

    /** Particles for one player, when within 32 blocks (512 with longDistance); none are shown here. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
                                                            int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) return false;
        double range = longDistance ? 512 : 32;
        return player.distanceToSqr(x, y, z) < range * range;
    }

    @Override public String toString() { return "ServerLevel[" + dimension.location() + "]"; }
}
