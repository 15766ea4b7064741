// Stand-in for the host villages mod: VillageDays, day numbers from the level's day time.
package com.alex.test.village;

public class VillageDays {
    public static final long DAY_TICKS = 24000L;

    /** The village day a day time falls in (day 0 starts at time 0). */
    public static long dayIndex(long dayTime) { return Math.floorDiv(dayTime, DAY_TICKS); }

    /** The village's clock: the level's day time. */
    public static long villageTime(long dayTime) { return dayTime; }
}
