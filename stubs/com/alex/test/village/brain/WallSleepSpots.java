// Stand-in for the host villages mod: WallSleepSpots, places where a villager without a bed sleeps
// sitting against a wall (plain: a small scan of real blocks around the villager).
package com.alex.test.village.brain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class WallSleepSpots {
    /** A free tile with the wall it leans on; {@code lean} is false for a spot on open floor. */
    public record Spot(BlockPos tile, Direction wall, boolean lean) {}

    /** How far around the villager a spot is looked for. */
    public static final int RADIUS = 6;

    /** A block a villager can lean on: a solid, full-topped block. */
    public static boolean isLeanWall(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos).isAir() && level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /** The nearest free tile next to a two-high wall around the villager, or null. */
    public static Spot pick(Activity.Context ctx) {
        ServerLevel level = ctx.level();
        BlockPos at = ctx.npc().blockPosition();
        Spot best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = at.offset(dx, dy, dz);
                    if (!level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()) continue;
                    if (!isLeanWall(level, p.below())) continue;
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockPos w = p.relative(d);
                        if (!isLeanWall(level, w) || !isLeanWall(level, w.above())) continue;
                        double dist = p.distSqr(at);
                        if (dist < bestD) {
                            bestD = dist;
                            best = new Spot(p.immutable(), d, true);
                        }
                        break;
                    }
                }
            }
        }
        return best;
    }
}
