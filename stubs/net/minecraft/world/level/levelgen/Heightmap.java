// Stand-in for Minecraft: Heightmap (which blocks count when finding the top of a column).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** True when the state stops the column scan for this kind of heightmap. */
        public boolean isOpaque(BlockState s) {
            Block.Form f = s.getBlock().form();
            return switch (this) {
                case WORLD_SURFACE -> !s.isAir();
                case MOTION_BLOCKING -> f == Block.Form.FULL || f == Block.Form.PARTIAL || f == Block.Form.FLUID;
                case MOTION_BLOCKING_NO_LEAVES -> (f == Block.Form.FULL || f == Block.Form.PARTIAL || f == Block.Form.FLUID)
                        && !(s.getBlock() instanceof LeavesBlock);
                case OCEAN_FLOOR -> f == Block.Form.FULL || f == Block.Form.PARTIAL;
            };
        }
    }
}
