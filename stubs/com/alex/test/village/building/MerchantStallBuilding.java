// Stand-in for the host villages mod: MerchantStallBuilding, the visiting merchant's stall.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class MerchantStallBuilding extends Building {
    private BlockPos counterPos;
    private boolean openAir;

    public MerchantStallBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    @Override
    public CompoundTag save() {
        CompoundTag t = super.save();
        if (counterPos != null) t.putLong("Counter", counterPos.asLong());
        t.putBoolean("OpenAir", openAir);
        return t;
    }

    @Override
    protected void loadAdditional(CompoundTag t) {
        if (t.contains("Counter")) counterPos = BlockPos.of(t.getLong("Counter"));
        openAir = t.getBoolean("OpenAir");
    }

    public BlockPos getCounterPos() { return counterPos; }
    public void setCounterPos(BlockPos p) { counterPos = p.immutable(); addFunctionalBlock(p); }
    public boolean isOpenAir() { return openAir; }

    /** A counter is placed and the room has a floor. */
    public boolean isShapeValid() { return counterPos != null && !getNavMeshBlocks().isEmpty(); }

    /** The floor cell in the middle of the stall. */
    public BlockPos centerTile() {
        BlockPos a = shellMin(), b = shellMax();
        return new BlockPos((a.getX() + b.getX()) / 2, a.getY() + 1, (a.getZ() + b.getZ()) / 2);
    }

    /** Where a customer steps in: the door. */
    public BlockPos entryTile() { return getDoorPos(); }
}
