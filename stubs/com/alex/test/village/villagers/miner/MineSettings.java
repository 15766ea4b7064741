// Stand-in for the host villages mod: MineSettings (a mine's tunnel shape as the village set it).
package com.alex.test.village.villagers.miner;

public final class MineSettings {
    private MineSettings() {}

    /** Side tunnel lengths, the main tunnel's length, and whether digging is paused. */
    public record Shape(int left, int right, int mainLength, boolean paused) {
        public static final Shape DEFAULT = new Shape(8, 8, 16, false);
    }
}
