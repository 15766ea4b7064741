// Stand-in for the host villages mod: AwayContext, what an away (unloaded) work shift runs in: the
// village, its level and how long it was away (plain data).
package com.alex.test.village.economy.away;

import com.alex.test.village.VillageManager;
import net.minecraft.server.level.ServerLevel;

public class AwayContext {
    public final VillageManager mgr;
    public final ServerLevel level;
    public final long ticksAway;

    public AwayContext(VillageManager mgr, ServerLevel level, long ticksAway) {
        this.mgr = mgr;
        this.level = level;
        this.ticksAway = ticksAway;
    }
}
