// Stand-in for Minecraft: BellBlock (plain: facing; ringing plays the bell sound at the block).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BellBlock extends HorizontalDirectionalBlock {
    public BellBlock(String id) { super(id, Form.PARTIAL, true, SoundType.METAL, FACING, Direction.NORTH); }

    /** Rings the bell at pos when it is this bell; false when there is none there. */
    public boolean attemptToRing(Entity ringer, Level level, BlockPos pos, Direction side) {
        if (!level.getBlockState(pos).is(this)) return false;
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0f, 1.0f);
        return true;
    }
}
