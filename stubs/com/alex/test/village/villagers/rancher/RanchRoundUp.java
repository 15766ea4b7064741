// Stand-in for the host villages mod: RanchRoundUp (room left in a ranch, and which strays may be fetched back).
package com.alex.test.village.villagers.rancher;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.RanchBuilding;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;

public final class RanchRoundUp {
    /** Animals of one kind a ranch holds. */
    public static final int PER_KIND = 8;

    private RanchRoundUp() {}

    /** Room left per kind in the ranch (PER_KIND minus the animals of that kind near it). */
    public static Map<EntityType<?>, Integer> roomIn(ServerLevel level, RanchBuilding ranch, UUID except, long now) {
        Map<EntityType<?>, Integer> room = new HashMap<>();
        for (EntityType<?> t : new EntityType<?>[] { EntityType.COW, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN })
            room.put(t, PER_KIND);
        AABB box = new AABB(ranch.getDoorPos()).inflate(16, 4, 16);
        for (Animal a : level.getEntitiesOfClass(Animal.class, box, a -> a.isAlive() && !a.getUUID().equals(except)))
            room.computeIfPresent(a.getType(), (t, n) -> n - 1);
        return room;
    }

    /** True when the animal stands in one of the village's butcheries. */
    public static boolean inButchery(VillageManager mgr, Animal animal) {
        for (Building b : mgr.getBuildings())
            if (b instanceof ButcheryBuilding && b.isValid() && b.getDoorPos() != null
                    && b.getDoorPos().distSqr(animal.blockPosition()) <= 36) return true;
        return false;
    }

    /** A grown animal within reach of the ranch may be brought back. */
    public static boolean fetchable(RanchBuilding ranch, Animal animal, double reach) {
        if (animal.isBaby() || !animal.isAlive()) return false;
        return animal.blockPosition().distSqr(ranch.getDoorPos()) <= reach * reach;
    }
}
