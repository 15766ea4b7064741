// Stand-in for Minecraft: StandingSignBlock (plain: a sign on a post, turned in 16 steps).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StandingSignBlock extends Block {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public StandingSignBlock(String id) { super(id, Form.PASSABLE, true, SoundType.WOOD, ROTATION, 0, WATERLOGGED, false); }
}
