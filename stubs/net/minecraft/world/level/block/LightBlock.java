// Stand-in for Minecraft: LightBlock (plain: an invisible light source with a level from 0 to 15).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LightBlock(String id) { super(id, Form.REPLACEABLE, false, SoundType.STONE, LEVEL, 15, WATERLOGGED, false); }
}
