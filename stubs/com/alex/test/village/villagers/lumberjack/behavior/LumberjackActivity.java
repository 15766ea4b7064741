// Stand-in for the host villages mod: LumberjackActivity (finds a tree, fells it, takes the wood to Storage; no AI rebuilt).
package com.alex.test.village.villagers.lumberjack.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.lumberjack.data.TreeStructure;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LumberjackActivity extends WorkActivity {
    /** How far from the bell trees are looked for. */
    public static final int RADIUS = 24;

    private Activity sub;

    public LumberjackActivity() { super(Profession.LUMBERJACK); }

    @Override
    public String name() { return "lumberjacking"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (sub != null) {
            Activity.Status s = sub.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            boolean chopped = sub instanceof ChopTreeActivity && s == Activity.Status.DONE;
            sub = null;
            if (chopped) return startDeposit(ctx, true);
            return Activity.Status.RUNNING;
        }
        BlockPos base = findTree(ctx);
        if (base == null) return Activity.Status.DONE;
        sub = new ChopTreeActivity(TreeStructure.scan(ctx.level(), base), null);
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (sub != null) sub.stop(ctx);
        sub = null;
    }

    /** The base of the nearest trunk (a log on dirt or grass) around the bell, or null. */
    BlockPos findTree(Activity.Context ctx) {
        BlockPos centre = ctx.mgr().getBellPos();
        if (centre == null) return null;
        for (int r = 0; r <= RADIUS; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -4; dy <= 4; dy++) {
                        BlockPos p = centre.offset(dx, dy, dz);
                        BlockState below = ctx.level().getBlockState(p.below());
                        if (ctx.level().getBlockState(p).is(BlockTags.LOGS) && (below.is(Blocks.DIRT) || below.is(Blocks.GRASS_BLOCK))) return p;
                    }
                }
        return null;
    }

    /** Takes what was gathered to Storage. */
    Activity.Status startDeposit(Activity.Context ctx, boolean afterChop) {
        sub = new DepositActivity();
        return Activity.Status.RUNNING;
    }
}
