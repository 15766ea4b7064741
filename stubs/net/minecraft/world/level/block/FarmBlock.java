// Stand-in for Minecraft: FarmBlock (plain: farmland with its moisture).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FarmBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmBlock(String id) { super(id, Form.FULL, false, SoundType.GRAVEL, MOISTURE, 0); }
}
