// Stand-in for the host villages mod: KitchenStations, a kitchen's heat stations and crafting tables (plain lists).
package com.alex.test.village.building;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;

public class KitchenStations {
    private final Map<KitchenBuilding.HeatSource, List<BlockPos>> heat = new EnumMap<>(KitchenBuilding.HeatSource.class);
    private final List<BlockPos> craftingTables = new ArrayList<>();

    public void addHeat(KitchenBuilding.HeatSource source, BlockPos pos) {
        heat.computeIfAbsent(source, k -> new ArrayList<>()).add(pos.immutable());
    }

    public void addCraftingTable(BlockPos pos) { craftingTables.add(pos.immutable()); }

    public List<BlockPos> heatPositions(KitchenBuilding.HeatSource source) { return heat.getOrDefault(source, List.of()); }
    public List<BlockPos> craftingTables() { return craftingTables; }
    public boolean hasHeat(KitchenBuilding.HeatSource source) { return !heatPositions(source).isEmpty(); }
}
