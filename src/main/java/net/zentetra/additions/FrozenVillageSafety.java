/*
 * Cancels natural and patrol spawns of hostile mobs at positions inside a village that the
 * registry reports as dormant or reconciling, while FROZEN_NO_SPAWNS is on. onSpawn runs the cheap
 * checks first (config, Enemy, spawn type, server level) and only then looks up the village and
 * its state. Both lookups turn a failure into no village or not paused, so an error lets the spawn
 * go ahead.
 */
package net.zentetra.additions;

import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Stops natural and patrol spawns of hostile mobs inside a village that is dormant or
 * reconciling, so nothing builds up there while the village is paused.
 */
final class FrozenVillageSafety {

    private FrozenVillageSafety() {}

    static void onSpawn(FinalizeSpawnEvent e) {
        if (!Config.on(Config.FROZEN_NO_SPAWNS) || !(e.getEntity() instanceof Enemy)) return;
        // Natural and patrol spawns only; spawn eggs, spawners and summons are left alone.
        net.minecraft.world.entity.MobSpawnType t = e.getSpawnType();
        if (t != net.minecraft.world.entity.MobSpawnType.NATURAL
                && t != net.minecraft.world.entity.MobSpawnType.PATROL) return;
        // The village registry is reached through a server level; spawns in any other level type
        // are left alone.
        if (!(e.getLevel().getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // The spawn's exact coordinates are reduced to the block containing them for the village
        // lookup.
        var pos = net.minecraft.core.BlockPos.containing(e.getX(), e.getY(), e.getZ());
        var mgr = villageAt(level, pos);
        if (mgr != null && paused(level, mgr)) e.setSpawnCancelled(true);
    }

    private static boolean paused(net.minecraft.server.level.ServerLevel level,
                                  com.alex.test.village.VillageManager mgr) {
        try {
            return com.alex.test.village.VillageManagerRegistry.get(level.getServer())
                    .isVillageDormantOrReconciling(mgr.getVillageId());
        } catch (RuntimeException | LinkageError ex) { return false; }
    }

    private static com.alex.test.village.VillageManager villageAt(net.minecraft.server.level.ServerLevel level,
                                                                  net.minecraft.core.BlockPos pos) {
        try {
            return com.alex.test.village.VillageManagerRegistry.get(level.getServer()).findVillageAt(level, pos);
        } catch (RuntimeException | LinkageError ex) { return null; }
    }
}
