// Stand-in for Minecraft: FurnaceBlock (plain: facing and lit; its block entity holds the slots).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FurnaceBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public FurnaceBlock(String id) { super(id, Form.FULL, true, SoundType.STONE, FACING, Direction.NORTH, LIT, false); }
}
