// Stand-in for the host villages mod: FarmerBoneMeal (how badly the village needs crops sped up with bone meal, and
// bone meal on a growing crop: plain, it grows a fixed number of stages).
package com.alex.test.village.villagers.farmer;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FarmerBoneMeal {
    /** Food items in Storage per villager at which bone meal is no longer urgent. */
    public static final int FOOD_PER_VILLAGER = 8;
    /** The urgency from which a farmer with no field job spends bone meal on a growing crop. */
    public static final double URGENT = 0.5;
    /** Stages that one bone meal grows a crop. */
    public static final int STAGES = 3;

    private FarmerBoneMeal() {}

    /** A growing (not yet ripe) crop on the fields around the bell, or null. */
    public static BlockPos growingCrop(ServerLevel level, VillageManager mgr) {
        BlockPos centre = mgr.getBellPos();
        for (int dx = -FarmerManager.RADIUS; dx <= FarmerManager.RADIUS; dx++)
            for (int dz = -FarmerManager.RADIUS; dz <= FarmerManager.RADIUS; dz++)
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(pos);
                    if (s.getBlock() instanceof CropBlock && !FarmerManager.isMatureCrop(s)) return pos;
                }
        return null;
    }

    /** Bone meal on the crop: it grows STAGES stages, up to ripe; false when it is no growing crop. */
    public static boolean apply(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof CropBlock crop) || crop.isMaxAge(s)) return false;
        level.setBlockAndUpdate(pos, s.setValue(CropBlock.AGE, Math.min(crop.getMaxAge(), s.getValue(CropBlock.AGE) + STAGES)));
        return true;
    }

    /** 0 (plenty of food in Storage) to 1 (none). */
    public static double foodUrgency(ServerLevel level, VillageManager mgr) {
        int food = 0;
        for (Building b : mgr.getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()) food += st.countMatching(level, s -> s.has(DataComponents.FOOD));
        int want = Math.max(1, mgr.getVillagers().size() * FOOD_PER_VILLAGER);
        return 1.0 - Math.min(1.0, food / (double) want);
    }
}
