// Stand-in for the host villages mod: ChildAssignmentHandler (a baby villager becomes a child).
package com.alex.test.village.villagers.child;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;

public final class ChildAssignmentHandler {
    private ChildAssignmentHandler() {}

    /** Gives the villager the child profession. */
    public static boolean assignFirstTime(NpcEntity npc) {
        if (npc == null) return false;
        npc.setProfession(Profession.CHILD);
        return true;
    }
}
