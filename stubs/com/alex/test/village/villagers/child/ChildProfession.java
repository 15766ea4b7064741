// Stand-in for the host villages mod: ChildProfession (what a child learns by playing).
package com.alex.test.village.villagers.child;

import com.alex.test.village.stats.VillagerSkills;

public final class ChildProfession {
    /** Intelligence a child gains from one play session. */
    public static final float PLAY_INTELLIGENCE = 0.05F;

    private ChildProfession() {}

    public static void play(VillagerSkills skills) { skills.addIntelligence(PLAY_INTELLIGENCE); }
}
