// Stand-in for Minecraft: BedBlock (plain: facing, part (head/foot) and occupied).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(String id) {
        super(id, Form.PARTIAL, true, SoundType.WOOD, FACING, Direction.NORTH, PART, BedPart.FOOT, OCCUPIED, false);
    }
}
