// Stand-in for Minecraft: SpawnPlacements (plain: a spot is fine when it and the block above are air over a non-air block).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class SpawnPlacements {
    public static boolean isSpawnPositionOk(EntityType<?> type, Level level, BlockPos pos) {
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()
                && !level.getBlockState(pos.below()).isAir();
    }
}
