// Stand-in for the host villages mod: ForgeBuilding, the smithy with its furnaces, anvil and tables (plain sets).
package com.alex.test.village.building;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class ForgeBuilding extends Building {
    private final Set<BlockPos> furnaceBlocks = new LinkedHashSet<>();
    private final Set<BlockPos> blastFurnaces = new LinkedHashSet<>();
    private final Set<BlockPos> smithingTables = new LinkedHashSet<>();
    private BlockPos anvilPos;

    public ForgeBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    public BlockPos getAnvilPos() { return anvilPos; }

    /** A blast furnace when there is one, else a plain furnace, else null. */
    public BlockPos getBestFurnacePos() {
        if (!blastFurnaces.isEmpty()) return blastFurnaces.iterator().next();
        return furnaceBlocks.isEmpty() ? null : furnaceBlocks.iterator().next();
    }

    public BlockPos getSmithingTablePos() { return smithingTables.isEmpty() ? null : smithingTables.iterator().next(); }
}
