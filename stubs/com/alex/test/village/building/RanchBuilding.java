// Stand-in for the host villages mod: RanchBuilding, a pen for the village's animals (plain: animals read from the level).
package com.alex.test.village.building;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

public class RanchBuilding extends Building {
    private int capacityPerSpecies = 12;
    /** Animals of this ranch that wandered off, with the game time they were missed. */
    private final Map<UUID, Long> strays = new LinkedHashMap<>();

    public RanchBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    public int capacityPerSpecies() { return capacityPerSpecies; }

    public Map<UUID, Long> strays() { return strays; }

    /** Animals handed to the ranch as strays it let get away, with the game time; each is listed as a stray to fetch. */
    private final Map<UUID, Long> letGo = new LinkedHashMap<>();

    public boolean wasLetGo(UUID animal) { return letGo.containsKey(animal); }
    public void addLetGoStray(UUID animal, long gameTime) {
        letGo.put(animal, gameTime);
        strays.putIfAbsent(animal, gameTime);
    }

    /** The living animals inside the pen. */
    public List<Animal> animalsInside(ServerLevel level) {
        return level.getEntitiesOfClass(Animal.class, roomBox(), a -> a.isAlive() && isInRoom(a.blockPosition()));
    }

    /** A floor cell of the pen. */
    public boolean isPenTile(ServerLevel level, BlockPos pos) {
        return getNavMeshBlocks().contains(pos) || (isInRoom(pos) && level.getBlockState(pos).isAir());
    }
}
