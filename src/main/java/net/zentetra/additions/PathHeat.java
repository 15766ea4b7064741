/*
 * Counts how often NPCs stand on each soil block inside their village, checking every 100 server
 * ticks. Counts are kept by village id and packed block position, and all of them halve whenever
 * the overworld day number changes. heat is package-visible and lives only in memory, so it starts
 * empty after a restart.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ground wear, counted from where the NPCs stand.
 *
 * Every five seconds each NPC standing awake on soil inside its village adds
 * one to the block under its feet. Once a game day the whole map halves, so
 * the counts do not only climb. Nothing is written to disk.
 */
final class PathHeat {

    private PathHeat() {}

    /** village uuid -> packed ground pos -> steps. */
    static final Map<UUID, Map<Long, Integer>> heat = new HashMap<>();

    private static int ticks;
    /**
     * -1 marks that no day has been seen since load.
     */
    private static long lastHalving = -1;

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.IDLE_ON) || !Config.on(Config.IDLE_PATHS)) return;
        // The counter only moves while both switches are on, so the five-second cycle pauses with
        // them.
        if (++ticks < 100) return; // 5 seconds
        ticks = 0;

        /* Halve the map once a game day, measured in the world's own time. */
        long day = server.overworld().getDayTime() / 24000;
        if (day != lastHalving) {
            if (lastHalving >= 0) { // the first day after a restart is not "elapsed"
                for (Map<Long, Integer> m : heat.values()) {
                    // Integer halving: 5 becomes 2, and 1 becomes 0 and is then removed, so blocks
                    // that are rarely walked on drop out within a few days.
                    m.replaceAll((k, v) -> v / 2);
                    m.values().removeIf(v -> v <= 0);
                }
            }
            lastHalving = day;
        }

        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            Map<Long, Integer> m = null;
            for (VillagerModel model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                if (npc == null || !npc.isAlive() || !npc.onGround() || npc.isSleeping()) continue;
                BlockPos below = npc.blockPosition().below();
                if (!mgr.contains(below) || !ground(npc.level().getBlockState(below))) continue;
                // The village's map is created only when needed, so a village where no one stood
                // on soil gets no entry.
                if (m == null) m = heat.computeIfAbsent(mgr.getVillageId(), k -> new HashMap<>());
                // asLong packs x, y and z into one long key, and merge starts a new block at 1.
                m.merge(below.asLong(), 1, Integer::sum);
            }
        }
    }

    /** Grass, the dirt kinds and dirt path take a track; other blocks don't. */
    static boolean ground(BlockState s) {
        return s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT) || s.is(Blocks.COARSE_DIRT)
                || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM) || s.is(Blocks.ROOTED_DIRT)
                || s.is(Blocks.DIRT_PATH);
    }
}
