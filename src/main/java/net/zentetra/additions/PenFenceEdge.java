/*
 * Moves a target position off a fence, wall, gate or iron-bars block onto the adjacent cell facing
 * an animal, judged only by the animal's offset from the block's centre; any failure or unmatched
 * case returns the position unchanged.
 */
package net.zentetra.additions;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the cell beside a fence-like block on the side an animal is on.
 */
public final class PenFenceEdge {
    private PenFenceEdge() {
    }

    /**
     * If {@code at} is fence-like, the first loaded non-fence neighbour on the
     * animal's side of it (dominant axis first, then the other axis, then the
     * diagonal); otherwise, or if none qualifies, {@code at} itself.
     */
    public static BlockPos side(Animal animal, BlockPos at) {
        try {
            Level level = animal.level();
            if (!level.isLoaded(at) || !fenceLike(level.getBlockState(at))) {
                return at;
            }
            // Offsets of the animal from the block's centre; within 0.05 of the centre an axis
            // gets no direction. Example: an animal at x + 0.2 gives fx -0.3, so dx is -1.
            double fx = animal.getX() - at.getX() - 0.5;
            double fz = animal.getZ() - at.getZ() - 0.5;
            int dx = Math.abs(fx) < 0.05 ? 0 : (fx < 0 ? -1 : 1);
            int dz = Math.abs(fz) < 0.05 ? 0 : (fz < 0 ? -1 : 1);
            // The axis the animal is farther out on is tried first; when both offsets are equal, x
            // comes first.
            BlockPos first = Math.abs(fx) >= Math.abs(fz)
                    ? at.offset(dx, 0, 0) : at.offset(0, 0, dz);
            BlockPos second = Math.abs(fx) >= Math.abs(fz)
                    ? at.offset(0, 0, dz) : at.offset(dx, 0, 0);
            for (BlockPos p : new BlockPos[]{first, second, at.offset(dx, 0, dz)}) {
                // Skips candidates equal to at, which happens when an axis direction is 0, so an
                // animal right at the centre gets at back.
                if (!p.equals(at) && level.isLoaded(p) && !fenceLike(level.getBlockState(p))) {
                    return p;
                }
            }
            return at;
        } catch (RuntimeException ignored) {
            return at;
        }
    }

    private static boolean fenceLike(BlockState s) {
        return s.is(BlockTags.FENCES) || s.is(BlockTags.WALLS)
                || s.is(BlockTags.FENCE_GATES) || s.getBlock() instanceof IronBarsBlock;
    }
}
