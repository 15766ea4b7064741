// Stand-in for the host villages mod: ClericCallOut (when a cleric is called out at night; plain checks).
package com.alex.test.village.villagers.cleric.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.core.Profession;

public final class ClericCallOut {
    private ClericCallOut() {}

    /** Whether the cleric stays out (or goes out) for a night call. */
    static boolean staysOut(Activity.Context ctx, boolean hiding) { return !hiding && nightCallReason(ctx) != null; }

    /** Why the cleric is called out: a hurt defender within 32 blocks; null when nobody needs it. */
    static String nightCallReason(Activity.Context ctx) {
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity who = m.puppet();
            if (who == null || who == ctx.npc() || !who.isAlive()) continue;
            Profession p = who.getProfession();
            if (p == null || !p.isDefender()) continue;
            if (who.getHealth() >= who.getMaxHealth() || ctx.npc().distanceToSqr(who) > 1024.0) continue;
            return who.getName().getString() + " is hurt";
        }
        return null;
    }
}
