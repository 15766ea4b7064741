// Stand-in for Minecraft: BedBlock (plain: facing, part (head/foot) and occupied; a right-click lays the player in it by
// night, as the game does, unless someone sleeps in it).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(String id) {
        super(id, Form.PARTIAL, true, SoundType.WOOD, FACING, Direction.NORTH, PART, BedPart.FOOT, OCCUPIED, false);
    }

    /** A right-click on either half: the player lies down at the head by night, unless someone sleeps there. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos head = state.getValue(PART) == BedPart.HEAD ? pos : pos.relative(state.getValue(FACING));
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(head), e -> head.equals(e.getSleepingPos().orElse(null))).isEmpty())
            player.displayClientMessage(Component.literal("This bed is occupied"), true);
        else if (level.isDay()) player.displayClientMessage(Component.literal("You can sleep only at night"), true);
        else player.startSleeping(head);
        return InteractionResult.SUCCESS;
    }
}
