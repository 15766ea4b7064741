// Stand-in for the host villages mod: BarracksDrills (drill and inspection jobs at the barracks).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.village.brain.Activity;

public final class BarracksDrills {
    private BarracksDrills() {}

    /** The drill this soldier should do now, or null (the stand-in schedules none). */
    static Activity drillFor(Activity.Context ctx) { return null; }

    /** The captain's inspection round, or null (the stand-in schedules none). */
    static Activity inspectionFor(Activity.Context ctx) { return null; }
}
