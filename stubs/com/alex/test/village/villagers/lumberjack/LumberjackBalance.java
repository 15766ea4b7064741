// Stand-in for the host villages mod: LumberjackBalance (how long felling a tree takes).
package com.alex.test.village.villagers.lumberjack;

public final class LumberjackBalance {
    private LumberjackBalance() {}

    /** 20 ticks per log (double for 2x2 trunks), divided by the chopping speed. */
    public static int chopTicks(int logs, boolean twoByTwo, double speed) {
        return (int) Math.ceil(logs * (twoByTwo ? 40 : 20) / Math.max(0.1, speed));
    }
}
