// Stand-in for the host villages mod: ClericProfession (the cleric's working hours).
package com.alex.test.village.villagers.cleric;

import com.alex.test.entity.NpcEntity;

public final class ClericProfession {
    private ClericProfession() {}

    /** Whether this cleric keeps working through the night (the host's clerics sleep at night). */
    public static boolean worksNightShift(NpcEntity npc) { return false; }
}
