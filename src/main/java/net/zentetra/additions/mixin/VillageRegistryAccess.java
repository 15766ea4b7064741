/*
 * Gives other code direct handles on VillageManagerRegistry's internal collections, mostly keyed
 * by village UUID, and a way to run its initializePendingVillages for a level. Each accessor
 * returns the field's own object, so changes made through it alter the registry itself. Related
 * collections, such as townHallFrameVillages and townHallFrameByVillage, are separate objects and
 * are not updated together by these accessors.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the fields of {@code VillageManagerRegistry} and to its
 * {@code initializePendingVillages}.
 */
@Mixin(value = VillageManagerRegistry.class, remap = false)
public interface VillageRegistryAccess {

    @Accessor(value = "villages", remap = false)
    Map<UUID, VillageManager> zentetraAdditions$villages();

    @Accessor(value = "pending", remap = false)
    List zentetraAdditions$pending();

    @Accessor(value = "townHallFrameVillages", remap = false)
    Set<UUID> zentetraAdditions$townHallFrameVillages();

    @Accessor(value = "townHallFrameByVillage", remap = false)
    Map<UUID, UUID> zentetraAdditions$townHallFrameByVillage();

    @Accessor(value = "inactiveVillages", remap = false)
    Set<UUID> zentetraAdditions$inactiveVillages();

    @Accessor(value = "missingSince", remap = false)
    Map<UUID, Long> zentetraAdditions$missingSince();

    @Accessor(value = "rememberedMayorByVillage", remap = false)
    Map<UUID, UUID> zentetraAdditions$rememberedMayor();

    /**
     * Each village maps to a set of UUIDs; the set handed back is the one stored in the registry's
     * map.
     */
    @Accessor(value = "rememberedVillagersByVillage", remap = false)
    Map<UUID, Set<UUID>> zentetraAdditions$rememberedVillagers();

    @Accessor(value = "townHallLoadGrace", remap = false)
    Map<UUID, Integer> zentetraAdditions$townHallLoadGrace();

    @Accessor(value = "townHallTokenMissingTicks", remap = false)
    Map<UUID, Integer> zentetraAdditions$townHallTokenMissing();

    @Accessor(value = "townHallTokenWarned", remap = false)
    Set<UUID> zentetraAdditions$townHallTokenWarned();

    @Accessor(value = "townHallTokenGeneration", remap = false)
    Map<UUID, Integer> zentetraAdditions$townHallTokenGeneration();

    /**
     * Calls the registry's own initializePendingVillages for the given level, the same as if the
     * registry had called it.
     */
    @Invoker(value = "initializePendingVillages", remap = false)
    void zentetraAdditions$initializePending(ServerLevel level);
}
