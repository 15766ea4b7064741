// Stand-in for the host villages mod: VillageKitchens (all kitchen stations of a village together).
package com.alex.test.village.villagers.cook;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.KitchenStations;
import java.util.List;
import net.minecraft.core.BlockPos;

public class VillageKitchens extends KitchenStations {
    /** The stations of every valid kitchen of the village, or null when it has none. */
    public static VillageKitchens of(VillageManager mgr) {
        VillageKitchens all = new VillageKitchens();
        boolean any = false;
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof KitchenBuilding k) || !k.isValid()) continue;
            any = true;
            for (KitchenBuilding.HeatSource h : KitchenBuilding.HeatSource.values())
                for (BlockPos p : k.getStations().heatPositions(h)) all.addHeat(h, p);
            for (BlockPos p : k.getStations().craftingTables()) all.addCraftingTable(p);
        }
        return any ? all : null;
    }

    public List<BlockPos> getHeatPositions(KitchenBuilding.HeatSource heat) { return heatPositions(heat); }

    public List<BlockPos> getCraftingTablePositions() { return craftingTables(); }
}
