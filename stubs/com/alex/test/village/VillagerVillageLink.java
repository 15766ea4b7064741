// Stand-in for the host villages mod: VillagerVillageLink, the village a villager belongs to.
package com.alex.test.village;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record VillagerVillageLink(UUID villageId, ResourceKey<Level> dimension, BlockPos bellPos) {
}
