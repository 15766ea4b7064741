// Stand-in for the host villages mod: ReadActivity, a villager reading in the village's Library (plain: walks to the
// floor beside its first bookshelf; each tick there is a tick of reading, until night or hunger).
package com.alex.test.village.brain;

import com.alex.test.village.building.Building;
import com.alex.test.village.building.LibraryBuilding;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class ReadActivity extends Activity {
    private final BlockPos spot;
    private MoveActivity move;

    private ReadActivity(BlockPos spot) { this.spot = spot; }

    /** Reading in the village's Library, or null when it has none (or no bookshelf with room beside it). */
    public static ReadActivity in(Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof LibraryBuilding) || !b.isValid()) continue;
            for (BlockPos shelf : b.getFunctionalBlocks())
                for (Direction d : Direction.Plane.HORIZONTAL)
                    if (b.getNavMeshBlocks().contains(shelf.relative(d)) && ctx.level().getBlockState(shelf.relative(d)).isAir())
                        return new ReadActivity(shelf.relative(d));
        }
        return null;
    }

    @Override
    public String name() { return "reading in the Library"; }

    @Override
    protected void start(Context ctx) { move = new MoveActivity(spot, 0.5F, false, true, Set.of()); }

    @Override
    protected Status tick(Context ctx) {
        if (VillagerBrain.isNight(ctx) || ctx.brain().needs().hungerRules().isLow(ctx.brain().needs())) return Status.DONE;
        if (move != null) {
            Status s = move.tickOuter(ctx);
            if (s != Status.DONE) return s;
            move = null;
        }
        ctx.brain().onLibraryReadingTick();
        return Status.RUNNING;
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        super.stop(ctx);
    }
}
