// Stand-in for the host villages mod: KitchenBuilding, a kitchen with its cooking stations.
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class KitchenBuilding extends Building {
    /** What a station cooks with. */
    public enum HeatSource { FURNACE, SMOKER, CAMPFIRE }

    private final KitchenStations stations = new KitchenStations();

    public KitchenBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    public KitchenStations getStations() { return stations; }

    @Override
    public CompoundTag save() {
        CompoundTag t = super.save();
        for (HeatSource h : HeatSource.values())
            t.putLongArray(h.name(), stations.heatPositions(h).stream().mapToLong(BlockPos::asLong).toArray());
        t.putLongArray("Tables", stations.craftingTables().stream().mapToLong(BlockPos::asLong).toArray());
        return t;
    }

    @Override
    protected void loadAdditional(CompoundTag t) {
        for (HeatSource h : HeatSource.values()) for (long p : t.getLongArray(h.name())) stations.addHeat(h, BlockPos.of(p));
        for (long p : t.getLongArray("Tables")) stations.addCraftingTable(BlockPos.of(p));
    }

    public void addHeat(HeatSource heat, BlockPos pos) { stations.addHeat(heat, pos); addFunctionalBlock(pos); }
    public void addCraftingTable(BlockPos pos) { stations.addCraftingTable(pos); addFunctionalBlock(pos); }
}
