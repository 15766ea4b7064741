// Stand-in for Minecraft: LeavesBlock (plain: leaves, persistent when placed by hand).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Unlike Minecraft's leaves, this has no distance property.
     */
    public LeavesBlock(String id) { super(id, Form.PARTIAL, false, SoundType.GRASS, PERSISTENT, false, WATERLOGGED, false); }
}
