// Stand-in for the host villages mod: ChopTreeActivity (fells one tree and plants a sapling from the pack back at its base;
// plain block changes, hook points, no AI rebuilt).
package com.alex.test.village.villagers.lumberjack.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.lumberjack.AxeUtils;
import com.alex.test.village.villagers.lumberjack.LumberjackBalance;
import com.alex.test.village.villagers.lumberjack.data.TreeStructure;
import com.alex.test.village.villagers.core.Profession;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChopTreeActivity extends Activity {
    private final TreeStructure tree;
    private final BlockState sapling;
    private final LeafRewards leafRewards = new LeafRewards();
    private int ticksLeft;

    /** {@code sapling}: what to plant back at the base, or null. */
    public ChopTreeActivity(TreeStructure tree, BlockState sapling) { this.tree = tree; this.sapling = sapling; }

    @Override
    public String name() { return "chopping a tree"; }

    /** The felling time: per log, slower for a 2x2 trunk, quicker with skill. */
    @Override
    protected void start(Activity.Context ctx) {
        double speed = 1.0 + ctx.brain().skills().level(Profession.LUMBERJACK) / 100.0;
        ticksLeft = LumberjackBalance.chopTicks(tree.logs().size(), tree.twoByTwo(), speed);
    }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        if (--ticksLeft > 0) return Activity.Status.RUNNING;
        for (BlockPos log : tree.logs()) {
            BlockState state = ctx.level().getBlockState(log);
            if (!state.is(BlockTags.LOGS)) continue;
            ctx.level().destroyBlock(log, false);
            ctx.npc().getInventory().addItem(new ItemStack(state.getBlock().asItem()));
            wearAxeForLog(ctx);
            WorkActivity.earn(ctx, Profession.LUMBERJACK, 1F);
        }
        for (BlockPos leaf : tree.leaves()) {
            BlockState state = ctx.level().getBlockState(leaf);
            if (!state.is(BlockTags.LEAVES)) continue;
            ctx.level().destroyBlock(leaf, false);
            leafRewards.award(ctx, state);
        }
        if (sapling != null) plantSpot(ctx, sapling, List.of(tree.base()), tree.base());
        return Activity.Status.DONE;
    }

    /** One point of wear on the first axe carried. */
    void wearAxeForLog(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        for (int i = 0; i < inv.size(); i++)
            if (!inv.getSlot(i).isEmpty() && inv.getSlot(i).is(ItemTags.AXES)) { AxeUtils.damageAxeForLog(ctx.level(), inv, i); return; }
    }

    /** Plants the sapling, one from the pack each, on each free spot with dirt or grass below; answers how many went in. */
    int plantSpot(Activity.Context ctx, BlockState sapling, Collection<BlockPos> spot, BlockPos anchor) {
        int planted = 0;
        InventoryManager inv = ctx.npc().getInventory();
        for (BlockPos p : spot) {
            BlockState ground = ctx.level().getBlockState(p.below());
            if (!ctx.level().getBlockState(p).isAir() || !(ground.is(Blocks.DIRT) || ground.is(Blocks.GRASS_BLOCK))
                    || inv.count(sapling.getBlock().asItem()) == 0) continue;
            inv.take(sapling.getBlock().asItem(), 1);
            ctx.level().setBlock(p, sapling, 3);
            planted++;
        }
        return planted;
    }
}
