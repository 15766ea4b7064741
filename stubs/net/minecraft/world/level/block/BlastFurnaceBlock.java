// Stand-in for Minecraft: BlastFurnaceBlock (plain: facing and lit; its block entity holds the slots).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BlastFurnaceBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public BlastFurnaceBlock(String id) { super(id, Form.FULL, true, SoundType.STONE, FACING, Direction.NORTH, LIT, false); }
}
