// Stand-in for the host villages mod: ShelterWatch, whether a house is safe to shelter in (plain: reads the level's entities).
package com.alex.test.village.shelter;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public class ShelterWatch {
    /** What a look at the house found: the first enemy inside, or null. */
    public record Look(LivingEntity inside) {}

    /** Game time until which a house counts as overrun. */
    private static final Map<UUID, Long> OVERRUN_UNTIL = new HashMap<>();

    public static boolean isOverrun(VillageManager village, Building house, long now) {
        Long until = OVERRUN_UNTIL.get(house.getItemFrameId());
        return until != null && until > now;
    }

    public static Look look(VillageManager village, ServerLevel level, Building house) {
        List<LivingEntity> in = level.getEntitiesOfClass(LivingEntity.class, house.roomBox(),
                e -> e instanceof Enemy && e.isAlive());
        return new Look(in.isEmpty() ? null : in.get(0));
    }
}
