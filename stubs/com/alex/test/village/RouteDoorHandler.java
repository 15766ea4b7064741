// Stand-in for the host villages mod: RouteDoorHandler, opens and shuts doors on a villager's route.
package com.alex.test.village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class RouteDoorHandler {
    /** Sets the door's OPEN property when the block there is a door. */
    public static void setOpen(ServerLevel level, BlockPos anchor, boolean open, PathfinderMob npc) {
        BlockState state = level.getBlockState(anchor);
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.OPEN)) {
            level.setBlock(anchor, state.setValue(DoorBlock.OPEN, open), 10);
        }
    }

    public static void closeDoor(ServerLevel level, BlockPos anchor, PathfinderMob npc) {
        setOpen(level, anchor, false, npc);
    }

    public static void shutDoorAt(ServerLevel level, BlockPos anchor, PathfinderMob npc) {
        closeDoor(level, anchor, npc);
    }
}
