// Stand-in for the host villages mod: ButcherBalance (the butcher's blow damage by skill level).
package com.alex.test.village.villagers.butcher;

public final class ButcherBalance {
    private ButcherBalance() {}

    /** The sword's damage plus half a point per skill level. */
    public static float blowDamage(int level, float swordDamage) { return swordDamage + 0.5F * Math.max(0, level); }
}
