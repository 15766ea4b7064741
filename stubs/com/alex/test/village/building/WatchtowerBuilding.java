// Stand-in for the host villages mod: WatchtowerBuilding, a lookout tower.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class WatchtowerBuilding extends Building {
    /** How far above the ground the lookout floor must be. */
    public static final int MIN_HEIGHT = 6;
    private int groundY;

    public WatchtowerBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName, int groundY) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
        this.groundY = groundY;
    }

    /** A tower whose ground is not measured yet (as one is loaded from its saved record). */
    public WatchtowerBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        this(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName, Integer.MIN_VALUE);
    }

    /** Measures the ground under the tower again when it was not found yet. */
    public void remeasureIfIncomplete(ServerLevel level) {
        if (groundY > level.getMinBuildHeight()) return;
        BlockPos p = shellMin();
        int y = p.getY() - 1;
        while (y > level.getMinBuildHeight() && level.getBlockState(new BlockPos(p.getX(), y, p.getZ())).isAir()) y--;
        groundY = y;
    }

    public boolean isHighEnough() { return shellMin().getY() - groundY >= MIN_HEIGHT; }
}
