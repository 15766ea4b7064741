// Stand-in for the host villages mod: BuildOrders (what the village holds for building; counted from its Storage).
package com.alex.test.village.villagers.builder.project;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;

public class BuildOrders {
    /** How many of the item lie in the chests of the village's valid Storage buildings. */
    public static int stored(VillageManager mgr, ServerLevel level, Item item) {
        int n = 0;
        for (Building b : mgr.getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()) n += st.countMatching(level, s -> s.is(item));
        return n;
    }
}
