// Stand-in for the host villages mod: AwayPens, a village's pens as the away (unloaded) simulation
// sees them (plain data: the beasts in each pen, read from its ranches' animals).
package com.alex.test.village.economy.away;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.lead.LedAnimals;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.Animal;

public final class AwayPens {
    /** One animal in a pen: its kind and what protects it from the butcher. */
    public record Beast(UUID id, EntityType<?> type, float health, boolean baby, boolean named,
                        boolean saddled, boolean led) {}

    /** A pen (a ranch's room) and the beasts in it. */
    public record Pen(BlockPos centre, List<Beast> beasts) {}

    private AwayPens() {}

    /** The village's ranches as pens, each with the animals inside it now. */
    public static List<Pen> of(ServerLevel level, VillageManager mgr) {
        List<Pen> pens = new ArrayList<>();
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof RanchBuilding ranch) || !b.isValid()) continue;
            List<Beast> beasts = new ArrayList<>();
            for (Animal a : ranch.animalsInside(level))
                beasts.add(new Beast(a.getUUID(), a.getType(), a.getHealth(), a.isBaby(), a.hasCustomName(),
                        a instanceof Saddleable s && s.isSaddled(), a.isLeashed() || LedAnimals.isLed(a)));
            pens.add(new Pen(ranch.getItemFramePos(), beasts));
        }
        return pens;
    }
}
