// Stand-in for the host villages mod: SchoolBuilding, the school.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class SchoolBuilding extends Building {
    public SchoolBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }
}
