// Stand-in for the host villages mod: TavernBuilding, the tavern where visitors sleep (plain: its beds held in a list).
package com.alex.test.village.building;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class TavernBuilding extends Building {
    private final List<BlockPos> beds = new ArrayList<>();

    public TavernBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }
}
