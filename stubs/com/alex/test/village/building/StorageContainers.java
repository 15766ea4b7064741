// Stand-in for the host villages mod: StorageContainers, which blocks count as storage containers.
package com.alex.test.village.building;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

public class StorageContainers {
    public static boolean isStorageContainer(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container;
    }

    /** The container's inventory, or null when no container is there. */
    public static StorageInventory inventory(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container c ? new StorageInventory.OfContainer(c) : null;
    }
}
