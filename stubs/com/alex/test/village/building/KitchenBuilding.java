// Stand-in for the host villages mod: KitchenBuilding, a kitchen with its cooking stations.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class KitchenBuilding extends Building {
    /** What a station cooks with. */
    public enum HeatSource { FURNACE, SMOKER, CAMPFIRE }

    private final KitchenStations stations = new KitchenStations();

    public KitchenBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    public KitchenStations getStations() { return stations; }

    public void addHeat(HeatSource heat, BlockPos pos) { stations.addHeat(heat, pos); addFunctionalBlock(pos); }
    public void addCraftingTable(BlockPos pos) { stations.addCraftingTable(pos); addFunctionalBlock(pos); }
}
