// Stand-in for the host villages mod: VillagerNameBook, the names villagers of a server already use (plain set).
package com.alex.test.village.names;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;

public class VillagerNameBook {
    private static final WeakHashMap<MinecraftServer, VillagerNameBook> BY_SERVER = new WeakHashMap<>();
    private final Map<String, UUID> taken = new HashMap<>();

    public static VillagerNameBook get(MinecraftServer server) {
        synchronized (BY_SERVER) { return BY_SERVER.computeIfAbsent(server, s -> new VillagerNameBook()); }
    }

    public boolean isTaken(String name) { return taken.containsKey(name); }

    /** Gives the name to the villager; false when another villager has it. */
    public boolean claim(String name, UUID npc) {
        UUID had = taken.putIfAbsent(name, npc);
        return had == null || had.equals(npc);
    }

    /** Frees the name if this villager holds it. */
    public void release(String name, UUID npc) { taken.remove(name, npc); }
}
