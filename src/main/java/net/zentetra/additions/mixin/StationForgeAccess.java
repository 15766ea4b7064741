/*
 * Mixin accessor that reads ForgeBuilding's furnace, blast furnace and smithing table position
 * sets through prefixed names, reaching the fields without reflection.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.building.ForgeBuilding;

import java.util.Set;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct reads of the forge's station sets. */
@Mixin(value = ForgeBuilding.class, remap = false)
public interface StationForgeAccess {

    /**
     * An accessor returns the field reference itself, so changing the set changes the forge's
     * state.
     */
    @Accessor(value = "furnaceBlocks", remap = false)
    Set<BlockPos> zentetraAdditions$furnaceBlocks();

    @Accessor(value = "blastFurnaces", remap = false)
    Set<BlockPos> zentetraAdditions$blastFurnaces();

    @Accessor(value = "smithingTables", remap = false)
    Set<BlockPos> zentetraAdditions$smithingTables();
}
