// Stand-in for the host villages mod: FarmerManager (hands out field jobs around the village; plain block scan).
package com.alex.test.village.villagers.farmer;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FarmerManager {
    /** A kind of field job. */
    public enum JobType { HARVEST, PLANT, TILL, EXPAND }

    /** One job: what to do and where. */
    public record Job(JobType type, BlockPos target) {}

    /** How far from the bell the fields are looked for. */
    public static final int RADIUS = 16;

    private static final Map<VillageManager, FarmerManager> BY_VILLAGE = new WeakHashMap<>();

    public static FarmerManager of(VillageManager mgr) {
        synchronized (BY_VILLAGE) { return BY_VILLAGE.computeIfAbsent(mgr, m -> new FarmerManager()); }
    }

    public static boolean isMatureCrop(BlockState state) {
        return state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    /** The next job for this farmer on the fields around the bell, or null. */
    public Job requestJob(ServerLevel level, VillageManager mgr, NpcEntity npc, int confirmed) {
        BlockPos centre = mgr.getBellPos();
        if (centre == null) return null;
        BlockPos harvest = null, plant = null, retill = null;
        for (int dx = -RADIUS; dx <= RADIUS; dx++)
            for (int dz = -RADIUS; dz <= RADIUS; dz++)
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState ground = level.getBlockState(pos);
                    BlockState above = level.getBlockState(pos.above());
                    if (ground.is(Blocks.FARMLAND)) {
                        if (harvest == null && isMatureCrop(above)) harvest = pos.above();
                        else if (plant == null && above.isAir()) plant = pos.above();
                    } else if (retill == null && ground.is(Blocks.DIRT) && above.isAir()
                            && level.getBlockState(pos.east()).is(Blocks.FARMLAND)) retill = pos;
                }
        int others = 0;
        for (VillagerModel m : mgr.getVillagers())
            if (m.puppet() != null && m.puppet() != npc && m.puppet().getProfession() == npc.getProfession()) others++;
        FarmerWorkPolicy.Choice c = FarmerWorkPolicy.choose(confirmed > 0, harvest != null, plant != null, retill != null, false, others);
        return switch (c) {
            case HARVEST -> new Job(JobType.HARVEST, harvest);
            case PLANT -> new Job(JobType.PLANT, plant);
            case RETILL -> new Job(JobType.TILL, retill);
            case EXPAND, NONE -> null;
        };
    }
}
