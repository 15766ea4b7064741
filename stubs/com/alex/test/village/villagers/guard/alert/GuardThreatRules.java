// Stand-in for the host villages mod: GuardThreatRules (which entities a defender treats as foes).
package com.alex.test.village.villagers.guard.alert;

import com.alex.test.entity.NpcEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class GuardThreatRules {
    private GuardThreatRules() {}

    public static boolean isHostileMonsterForGuard(NpcEntity npc, Entity foe) {
        return foe != null && foe != npc && foe.isAlive() && foe instanceof Enemy;
    }

    /** A mob that is going for this villager (window: ticks the host keeps a hit in mind). */
    public static boolean isSelfDefenseTarget(NpcEntity npc, Entity foe, int window) {
        return foe instanceof Mob m && m.isAlive() && m.getTarget() == npc;
    }
}
