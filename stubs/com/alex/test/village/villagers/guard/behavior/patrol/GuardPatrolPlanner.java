// Stand-in for the host villages mod: GuardPatrolPlanner (picks where a guard patrols to next).
package com.alex.test.village.villagers.guard.behavior.patrol;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public final class GuardPatrolPlanner {
    private GuardPatrolPlanner() {}

    /** A random building door of the village, or the bell when there is none. */
    public static BlockPos villagePatrolPoint(Activity.Context ctx) {
        List<BlockPos> doors = new ArrayList<>();
        for (Building b : ctx.mgr().getBuildings()) if (b.isValid() && b.getDoorPos() != null) doors.add(b.getDoorPos());
        if (doors.isEmpty()) return ctx.mgr().getBellPos();
        return doors.get(ctx.level().getRandom().nextInt(doors.size()));
    }
}
