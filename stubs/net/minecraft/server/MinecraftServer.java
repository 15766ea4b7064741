// Stand-in for Minecraft: MinecraftServer (plain: its levels, players, commands, registries and tick count, in a run
// folder; level.dat keeps the difficulty and the overworld's spawn and game rules; console feedback is printed as
// "[server] text").
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements CommandSource {
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread;
    private int tickCount;
    private Difficulty difficulty = Difficulty.NORMAL;

    /** A server running on the calling thread, its world in {@code serverDirectory}/world. */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
    }

    public Path getServerDirectory() { return serverDirectory; }

    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve("world").resolve(resource.getId()).normalize(); }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public Commands getCommands() { return commands; }

    public int getTickCount() { return tickCount; }

    /** One server tick: the count goes up and queued tasks run (the start posts the tick events around it). */
    public void tickServer() {
        tickCount++;
        runQueued();
    }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, otherwise at the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    private void runQueued() {
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) return;
            r.run();
        }
    }

    public int getOperatorUserPermissionLevel() { return Commands.LEVEL_OWNERS; }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : Commands.LEVEL_ALL;
    }

    /** Saves the players, the level data and every level's saved data to the world folder. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        saveLevelData();
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        if (!suppressLog) System.out.println("[server] Saved the game");
        return true;
    }

    /** Writes level.dat: {Data: {Difficulty, SpawnX, SpawnY, SpawnZ, GameRules}} of this server and its overworld. */
    private void saveLevelData() {
        CompoundTag data = new CompoundTag();
        data.putByte("Difficulty", (byte) difficulty.ordinal());
        ServerLevel overworld = overworld();
        if (overworld != null) {
            BlockPos spawn = overworld.getSharedSpawnPos();
            data.putInt("SpawnX", spawn.getX());
            data.putInt("SpawnY", spawn.getY());
            data.putInt("SpawnZ", spawn.getZ());
            data.put("GameRules", overworld.getGameRules().createTag());
        }
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        try {
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save the level data " + file, e);
        }
    }

    /** Reads level.dat, when the world has one, back into this server and its overworld. */
    public void loadLevelData() {
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (!Files.exists(file)) return;
        CompoundTag data;
        try {
            data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the level data " + file, e);
        }
        difficulty = Difficulty.values()[data.getByte("Difficulty")];
        ServerLevel overworld = overworld();
        if (overworld != null) {
            overworld.setDefaultSpawnPos(new BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"), data.getInt("SpawnZ")), 0f);
            overworld.getGameRules().loadFromTag(data.getCompound("GameRules"));
        }
    }

    @Override
    public void sendSystemMessage(Component message) { System.out.println("[server] " + message.getString()); }
}
