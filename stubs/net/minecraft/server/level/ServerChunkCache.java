// Stand-in for Minecraft: ServerChunkCache (plain: tickets keep chunks of its level loaded, and so does each player within
// the server's view distance).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;
    /** The chunk each player was in when the chunks around it were last loaded. */
    private final Map<UUID, Long> playerChunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** Loads the chunks within the radius of the position. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int x = pos.x - radius; x <= pos.x + radius; x++)
            for (int z = pos.z - radius; z <= pos.z + radius; z++) level.getChunk(x, z);
    }

    /** Loads the chunks within the server's view distance of the player (made first where new), as the game's chunk map
     *  does when a player joins or moves into another chunk. */
    public void move(ServerPlayer player) {
        long at = ChunkPos.asLong(player.blockPosition());
        Long was = playerChunks.put(player.getUUID(), at);
        if (was != null && was == at) return;
        int r = level.getServer().getPlayerList().getViewDistance();
        for (int x = ChunkPos.getX(at) - r; x <= ChunkPos.getX(at) + r; x++)
            for (int z = ChunkPos.getZ(at) - r; z <= ChunkPos.getZ(at) + r; z++) level.getChunk(x, z);
    }
}
