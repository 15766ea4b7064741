// Stand-in for the host villages mod: ArcherBalance (the archer's draw time by skill level).
package com.alex.test.village.villagers.archer;

public final class ArcherBalance {
    private ArcherBalance() {}

    /** Ticks to draw the bow: 20 at level 0, one less per level, never under 10. */
    public static int drawTicks(int level) { return Math.max(10, 20 - Math.max(0, level)); }
}
