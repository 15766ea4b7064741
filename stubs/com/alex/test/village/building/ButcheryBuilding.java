// Stand-in for the host villages mod: ButcheryBuilding, the butcher's room.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class ButcheryBuilding extends Building {
    public ButcheryBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }
}
