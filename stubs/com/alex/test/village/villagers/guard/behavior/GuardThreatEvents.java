// Stand-in for the host villages mod: GuardThreatEvents (turns monsters near the bell into threats).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.village.VillageManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

public final class GuardThreatEvents {
    private GuardThreatEvents() {}

    /** Reports every hostile mob within 48 blocks of the bell as a quiet threat; returns how many. */
    private static int revealHostiles(VillageManager mgr, ServerLevel level, BlockPos bell) {
        if (bell == null) return 0;
        int n = 0;
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(bell).inflate(48, 32, 48), e -> e instanceof Enemy && e.isAlive())) {
            GuardAlertSystem.reportThreat(mgr, level, null, m, true, false);
            n++;
        }
        return n;
    }
}
