// Stand-in for the host villages mod: CraftingStation, the work block (furnace, table, ...) a
// villager uses (plain: its position, and the pick among a building's stations).
package com.alex.test.village.brain;

import java.util.Collection;
import net.minecraft.core.BlockPos;

public class CraftingStation {
    private final BlockPos table;

    public CraftingStation(BlockPos table) {
        this.table = table.immutable();
    }

    public BlockPos table() {
        return table;
    }

    /** The station to use: the current one while it is still there, else the nearest to the villager. */
    public static BlockPos pick(Activity.Context ctx, Collection<BlockPos> stations, BlockPos current) {
        if (current != null && stations.contains(current)) return current;
        BlockPos at = ctx.npc().blockPosition();
        BlockPos best = null;
        for (BlockPos p : stations) {
            if (best == null || p.distSqr(at) < best.distSqr(at)) best = p;
        }
        return best;
    }
}
