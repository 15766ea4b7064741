// Stand-in for Minecraft: FenceGateBlock (plain: facing and open).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * Unlike Minecraft's gate, it has no powered or in_wall property.
     */
    public FenceGateBlock(String id) { super(id, Form.PARTIAL, false, SoundType.WOOD, FACING, Direction.NORTH, OPEN, false); }
}
