// Stand-in for the host villages mod: LumberjackActivity (with an axe in its pack: walks to the nearest tree, fells it,
// plants a sapling it carries back, takes the wood to Storage; while the village's owner is away its work is the away
// shift, see LumberjackAway; no AI rebuilt).
package com.alex.test.village.villagers.lumberjack.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.economy.away.jobs.LumberjackAway;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.lumberjack.data.TreeStructure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LumberjackActivity extends WorkActivity {
    /** How far from the bell trees are looked for. */
    public static final int RADIUS = 24;

    private Activity sub;
    private TreeStructure tree;

    public LumberjackActivity() { super(Profession.LUMBERJACK); }

    @Override
    public String name() { return "lumberjacking"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (LumberjackAway.ownerAway(ctx.mgr(), ctx.level())) return Activity.Status.DONE;
        if (sub != null) {
            Activity.Status s = sub.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            Activity done = sub;
            sub = null;
            if (done instanceof MoveActivity && s == Activity.Status.DONE) {
                sub = new ChopTreeActivity(tree, sapling(ctx));
                return Activity.Status.RUNNING;
            }
            if (done instanceof ChopTreeActivity && s == Activity.Status.DONE) return startDeposit(ctx, true);
            return s == Activity.Status.FAILED ? s : Activity.Status.RUNNING;
        }
        BlockPos base = hasAxe(ctx) ? findTree(ctx.level(), ctx.mgr().getBellPos()) : null;
        if (base == null) return Activity.Status.DONE;
        tree = TreeStructure.scan(ctx.level(), base);
        sub = new MoveActivity(besideTrunk(ctx, base), 0.6F);
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (sub != null) sub.stop(ctx);
        sub = null;
    }

    private static boolean hasAxe(Activity.Context ctx) {
        for (ItemStack s : ctx.npc().getInventory().getSlots()) if (!s.isEmpty() && s.is(ItemTags.AXES)) return true;
        return false;
    }

    /** The open ground cell beside the trunk nearest the lumberjack. */
    private static BlockPos besideTrunk(Activity.Context ctx, BlockPos base) {
        BlockPos best = base;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = base.relative(d);
            if (!ctx.level().getBlockState(p).isAir() || ctx.level().getBlockState(p.below()).isAir()) continue;
            if (best == base || p.distSqr(ctx.npc().blockPosition()) < best.distSqr(ctx.npc().blockPosition())) best = p;
        }
        return best;
    }

    /** The block of a sapling the lumberjack carries, or null. */
    private static BlockState sapling(Activity.Context ctx) {
        for (ItemStack s : ctx.npc().getInventory().getSlots()) {
            if (s.isEmpty() || !s.is(ItemTags.SAPLINGS)) continue;
            BlockState b = BuiltInRegistries.BLOCK.get(BuiltInRegistries.ITEM.getKey(s.getItem())).defaultBlockState();
            if (!b.isAir()) return b;
        }
        return null;
    }

    /** The base of the nearest trunk (a log on dirt or grass) around the centre, or null. */
    public static BlockPos findTree(ServerLevel level, BlockPos centre) {
        if (centre == null) return null;
        for (int r = 0; r <= RADIUS; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -4; dy <= 4; dy++) {
                        BlockPos p = centre.offset(dx, dy, dz);
                        BlockState below = level.getBlockState(p.below());
                        if (level.getBlockState(p).is(BlockTags.LOGS) && (below.is(Blocks.DIRT) || below.is(Blocks.GRASS_BLOCK))) return p;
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
