/*
 * Narrows StorageBuilding.isStorageContainerInRoom when Config.COOK_FIXES_ON is on. A container
 * the original check accepted is rejected if it sits more than two blocks above the nearby floor
 * and any block between that floor and the container is not a storage container. The floor comes
 * from the building's navMeshBlocks, read through StationBuildingAccess, and a rejection is logged
 * once through FixLog.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageContainers;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A storage container raised more than two blocks above the room's floor
 * only counts when it stands on a stack of containers reaching down to
 * that floor.
 */
@Mixin(value = StorageBuilding.class, remap = false)
abstract class StorageStackMixin {

    @Inject(method = "isStorageContainerInRoom", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private void zentetraAdditions$onlyStacks(ServerLevel level, BlockPos pos,
                                               CallbackInfoReturnable<Boolean> cir) {
        try {
            // Only a true result can be overturned; a false one is left alone.
            if (!cir.getReturnValueZ() || !Config.on(Config.COOK_FIXES_ON)) {
                return;
            }
            // The floor level: the highest navmesh block in the horizontally
            // neighbouring columns, up to 12 blocks below the container.
            Set<BlockPos> floor = ((StationBuildingAccess) this).zentetraAdditions$navMeshBlocks();
            int feet = Integer.MIN_VALUE;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Each column stops at its highest match, and the y > feet bound skips levels
                // already beaten by an earlier column, so feet ends as the highest floor found
                // across the four neighbours.
                for (int y = pos.getY(); y >= pos.getY() - 12 && y > feet; y--) {
                    if (floor.contains(new BlockPos(pos.getX() + d.getStepX(), y,
                            pos.getZ() + d.getStepZ()))) {
                        feet = y;
                        break;
                    }
                }
            }
            // No floor found, or the container is within reach of it.
            if (feet == Integer.MIN_VALUE || pos.getY() <= feet + 2) {
                return;
            }
            // Every block from the floor up to the container must be a container.
            for (int y = feet; y < pos.getY(); y++) {
                if (!StorageContainers.isStorageContainer(level,
                        new BlockPos(pos.getX(), y, pos.getZ()))) {
                    FixLog.once("Storage rooms ignore containers on the floor above");
                    cir.setReturnValue(false);
                    return;
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // The original result stands.
        }
    }
}
