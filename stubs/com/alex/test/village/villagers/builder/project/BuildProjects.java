// Stand-in for the host villages mod: BuildProjects (the running build projects of a server; plain: held in a map).
package com.alex.test.village.villagers.builder.project;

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
}
