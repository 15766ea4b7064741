// Stand-in for Minecraft: DoorBlock (plain: facing, open and half).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoorBlock(String id, SoundType sound) {
        // Only facing, open and half are set, unlike Minecraft's door, which also has hinge and
        // powered properties.
        super(id, Form.PARTIAL, false, sound, FACING, Direction.NORTH, OPEN, false, HALF, DoubleBlockHalf.LOWER);
    }
}
