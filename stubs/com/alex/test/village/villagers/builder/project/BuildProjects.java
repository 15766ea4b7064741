// Stand-in for the host villages mod: BuildProjects (the running build projects of a server, started when a player
// orders a blueprint built; plain: held in a map).
package com.alex.test.village.villagers.builder.project;

import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.builder.blueprint.Blueprint;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public class BuildProjects {
    /** One build: its id, the blueprint file's hash, where it stands and how big it is. */
    public static class Project {
        public final UUID id;
        public final String fileHash;
        public final BlockPos origin;
        public final int sizeX, sizeY, sizeZ;
        /** Passes over the site in which nothing could be placed. */
        public int idlePasses;
        /** What is built. */
        public Blueprint blueprint;

        public Project(UUID id, String fileHash, BlockPos origin, int sizeX, int sizeY, int sizeZ) {
            this.id = id; this.fileHash = fileHash; this.origin = origin;
            this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
        }
    }

    private static final Map<MinecraftServer, BuildProjects> BY_SERVER = new WeakHashMap<>();
    private final Map<UUID, Project> projects = new LinkedHashMap<>();

    public static BuildProjects get(MinecraftServer server) {
        synchronized (BY_SERVER) { return BY_SERVER.computeIfAbsent(server, s -> new BuildProjects()); }
    }

    public Project byId(UUID id) { return id == null ? null : projects.get(id); }

    public void add(Project project) { projects.put(project.id, project); }

    public void remove(UUID id) { projects.remove(id); }

    /** A player orders a blueprint built at origin: the project starts (null when no blueprint has that name). */
    public Project start(String blueprint, BlockPos origin) {
        Blueprint b = Blueprint.named(blueprint);
        if (b == null) return null;
        int[] size = b.size();
        Project p = new Project(UUID.nameUUIDFromBytes((blueprint + "@" + origin.asLong()).getBytes(StandardCharsets.UTF_8)),
                Integer.toHexString(blueprint.hashCode()), origin.immutable(), size[0], size[1], size[2]);
        p.blueprint = b;
        add(p);
        return p;
    }

    /** The first running project whose origin is on the village's land, or null. */
    public Project inVillage(VillageManager mgr) {
        for (Project p : projects.values()) if (mgr.contains(p.origin)) return p;
        return null;
    }
}
