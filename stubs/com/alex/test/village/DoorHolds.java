// Stand-in for the host villages mod: DoorHolds, doors kept open by a villager for a while (plain map).
package com.alex.test.village;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class DoorHolds {
    private static final Map<BlockPos, Long> HELD_UNTIL = new HashMap<>();

    public static boolean isHeld(ServerLevel level, BlockPos door) {
        Long until = HELD_UNTIL.get(door);
        return until != null && until > level.getGameTime();
    }
}
