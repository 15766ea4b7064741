// Stand-in for the host villages mod: FarmerBoneMeal (how badly the village needs crops sped up with bone meal).
package com.alex.test.village.villagers.farmer;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;

public final class FarmerBoneMeal {
    /** Food items in Storage per villager at which bone meal is no longer urgent. */
    public static final int FOOD_PER_VILLAGER = 8;

    private FarmerBoneMeal() {}

    /** 0 (plenty of food in Storage) to 1 (none). */
    static double foodUrgency(ServerLevel level, VillageManager mgr) {
        int food = 0;
        for (Building b : mgr.getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()) food += st.countMatching(level, s -> s.has(DataComponents.FOOD));
        int want = Math.max(1, mgr.getVillagers().size() * FOOD_PER_VILLAGER);
        return 1.0 - Math.min(1.0, food / (double) want);
    }
}
