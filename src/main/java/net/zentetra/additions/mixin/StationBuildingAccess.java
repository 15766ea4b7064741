/*
 * Mixin accessor exposing Building's functionalBlocks and navMeshBlocks fields under prefixed
 * names. StorageStackMixin casts to it to read the navmesh set.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.building.Building;

import java.util.Set;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct reads of a building's block sets. */
@Mixin(value = Building.class, remap = false)
public interface StationBuildingAccess {

    @Accessor(value = "functionalBlocks", remap = false)
    Set<BlockPos> zentetraAdditions$functionalBlocks();

    /**
     * Returns the field's own set reference, so callers see its live contents.
     */
    @Accessor(value = "navMeshBlocks", remap = false)
    Set<BlockPos> zentetraAdditions$navMeshBlocks();
}
