// Stand-in for Minecraft: HorizontalDirectionalBlock (a block that faces one of the four horizontal directions).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalDirectionalBlock(String id, Form form, boolean blockEntity, SoundType sound, Object... propertyDefaults) {
        super(id, form, blockEntity, sound, propertyDefaults);
    }
}
