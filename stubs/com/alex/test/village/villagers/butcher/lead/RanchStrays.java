// Stand-in for the host villages mod: RanchStrays (which ranch animals count as strays to fetch).
package com.alex.test.village.villagers.butcher.lead;

import com.alex.test.village.building.RanchBuilding;
import net.minecraft.world.entity.animal.Animal;

public final class RanchStrays {
    public static final int PEN_RADIUS = 16;

    private RanchStrays() {}

    /** A grown, unled animal outside the pen's radius may be fetched back. */
    public static boolean fetchable(RanchBuilding ranch, Animal animal) {
        if (!animal.isAlive() || animal.isBaby() || animal.isLeashed() || LedAnimals.isLed(animal)) return false;
        return animal.blockPosition().distSqr(ranch.getDoorPos()) > PEN_RADIUS * PEN_RADIUS;
    }
}
