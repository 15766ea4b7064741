// Stand-in for the host villages mod: GuardPostRegistry (guard posts marked in a level).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.village.VillageManager;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GuardPostRegistry {
    private static final Map<ServerLevel, GuardPostRegistry> BY_LEVEL = new WeakHashMap<>();

    private final Set<BlockPos> posts = new LinkedHashSet<>();

    public static synchronized GuardPostRegistry get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new GuardPostRegistry());
    }

    public void add(BlockPos pos) { posts.add(pos.immutable()); }

    public boolean remove(BlockPos pos) { return posts.remove(pos); }

    /** Posts inside this village. */
    public List<BlockPos> validPostPositions(ServerLevel level, VillageManager mgr) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : posts) if (mgr.contains(p)) out.add(p);
        return out;
    }

    public int countValidPosts(ServerLevel level, VillageManager mgr) { return validPostPositions(level, mgr).size(); }
}
