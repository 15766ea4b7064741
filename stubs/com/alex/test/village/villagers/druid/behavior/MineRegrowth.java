// Stand-in for the host villages mod: MineRegrowth (a druid grows stone back into a mined-out column; plain block changes).
package com.alex.test.village.villagers.druid.behavior;

import com.alex.test.village.brain.Activity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class MineRegrowth {
    private MineRegrowth() {}

    /** Air or a torch: a dug-out cell stone can grow back into. */
    static boolean canRegrow(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.isAir() || s.is(Blocks.TORCH);
    }

    /** Whether a living entity stands in the two-high column at pos. */
    static boolean hasEntityAt(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).expandTowards(0, 1, 0)).isEmpty();
    }

    /**
     * Fills the two-high column on this floor with stone (every 16th column by {@code removed} grows
     * coal ore); answers the torches the stone pushed out.
     */
    static int fill(Activity.Context context, BlockPos floor, int removed) {
        ServerLevel level = context.level();
        int torches = 0;
        for (int dy = 0; dy < 2; dy++) {
            BlockPos p = floor.above(dy);
            if (!canRegrow(level, p)) continue;
            if (level.getBlockState(p).is(Blocks.TORCH)) torches++;
            boolean ore = Math.floorMod(p.hashCode() + removed, 16) == 0;
            level.setBlock(p, (ore ? Blocks.COAL_ORE : Blocks.STONE).defaultBlockState(), 3);
        }
        return torches;
    }
}
