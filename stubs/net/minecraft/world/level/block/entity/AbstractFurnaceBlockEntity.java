// Stand-in for Minecraft: AbstractFurnaceBlockEntity (plain: input, fuel and result slots; nothing smelts here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 3); }
}
