// Stand-in for the host villages mod: MineBuilding, a mine entrance marked by a frame.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public class MineBuilding extends Building {
    private final BlockPos mouth;
    private final Direction shaftDirection;

    public MineBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName, BlockPos mouth, Direction shaftDirection) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
        this.mouth = mouth;
        this.shaftDirection = shaftDirection;
    }

    @Override
    public CompoundTag save() {
        CompoundTag t = super.save();
        t.putLong("Mouth", mouth.asLong());
        t.putString("Shaft", shaftDirection.getName());
        return t;
    }

    /** The first block of the shaft. */
    public BlockPos mouth() { return mouth; }
    /** Where the mine was marked: its frame. */
    public BlockPos anchor() { return getItemFramePos(); }
    public Direction shaftDirection() { return shaftDirection; }
}
