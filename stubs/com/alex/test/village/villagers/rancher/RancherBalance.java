// Stand-in for the host villages mod: RancherBalance (feed a rancher uses per pair, by skill level).
package com.alex.test.village.villagers.rancher;

public final class RancherBalance {
    private RancherBalance() {}

    /** Two items per pair, one at level 3 and above. */
    public static int foodPerPair(int level) { return level >= 3 ? 1 : 2; }
}
