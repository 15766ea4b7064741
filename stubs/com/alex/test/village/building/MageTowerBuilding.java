// Stand-in for the host villages mod: MageTowerBuilding, the mages' tower (plain: its beds held in a list).
package com.alex.test.village.building;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class MageTowerBuilding extends Building {
    private final List<BlockPos> beds = new ArrayList<>();

    public MageTowerBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    public List<BlockPos> getBeds() { return beds; }
}
