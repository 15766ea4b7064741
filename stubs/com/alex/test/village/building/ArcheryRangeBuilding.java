// Stand-in for the host villages mod: ArcheryRangeBuilding, the archers' range.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class ArcheryRangeBuilding extends Building {
    public ArcheryRangeBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }
}
