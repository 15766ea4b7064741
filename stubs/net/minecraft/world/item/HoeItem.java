// Stand-in for Minecraft: HoeItem, a hoe (a tiered tool that tills grass, dirt and paths to farmland, one use of wear each).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HoeItem extends TieredItem {
    public HoeItem(Tier tier, Properties properties) { super(tier, properties); }

    /** Grass, dirt or a path with air above, clicked on any face but its bottom, becomes farmland. */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (ctx.getClickedFace() == Direction.DOWN || !level.getBlockState(pos.above()).isAir()
                || !(state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.DIRT_PATH))) return InteractionResult.PASS;
        level.setBlockAndUpdate(pos, Blocks.FARMLAND.defaultBlockState());
        ItemStack hoe = ctx.getItemInHand();
        hoe.setDamageValue(hoe.getDamageValue() + 1);
        if (hoe.getDamageValue() >= hoe.getMaxDamage()) hoe.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
