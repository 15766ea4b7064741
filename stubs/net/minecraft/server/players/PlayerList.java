// Stand-in for Minecraft: PlayerList (the online players and the operators; each player's data is loaded when they join
// and saved when they leave or the game is saved, in the world's playerdata folder).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    /** How many chunks around each player are kept loaded (server.properties' view-distance, 10 by default). */
    private int viewDistance = 10;
    /** How many chunks around each player have their entities ticking (server.properties' simulation-distance, 10). */
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Puts the player online (with a connection, if it has none), its saved data loaded first, and remembers its profile. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        if (player.connection == null) player.connection = new ServerGamePacketListenerImpl(server, player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
    }

    /** Saves the player, who goes offline. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
    }

    public void saveAll() { for (ServerPlayer p : players) save(p); }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /** Reads the player's saved data (playerdata/UUID.dat), when it has some, into it. */
    private void load(ServerPlayer player) {
        Path f = file(player);
        if (!Files.exists(f)) return;
        try {
            player.load(NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the player data " + f, e);
        }
    }

    private void save(ServerPlayer player) {
        try {
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file(player));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save the player data " + file(player), e);
        }
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public int getViewDistance() { return viewDistance; }
    public int getSimulationDistance() { return simulationDistance; }

    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    /** To the console and to every online player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message, overlay);
    }
}
