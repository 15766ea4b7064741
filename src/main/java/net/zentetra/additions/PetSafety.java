/*
 * Stops the butcher's animal leading from taking players' pets or animals that are not village
 * livestock. tick() counts server passes and every 100th walks each level's led animals through
 * LedAnimals.forEachLed, gathers those leaveAlone() rejects, and only then releases and unleashes
 * them. isPet() and isLivestock() read the config, and each has its own fallback for when the
 * config has not loaded yet.
 */
package net.zentetra.additions;

import com.alex.test.village.villagers.butcher.lead.LedAnimals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;

/**
 * Keeps the butcher's animal leading away from players' pets and from animals that are not village livestock.
 *
 * <p>Every {@link #CHECK_EVERY_TICKS} ticks, each animal in {@link LedAnimals} that should be left alone is released and
 * unleashed. An animal that isn't being led has no entry there, so this only ever undoes the butcher's own leading.
 *
 * <p>Invulnerable, named and owned animals count as pets, as does any animal carrying one of the configured pet tags.
 */
public final class PetSafety {
    private PetSafety() {}

    /**
     * Pass count between checks; tick() compares its counter with it.
     */
    private static final int CHECK_EVERY_TICKS = 100;
    private static int ticks;

    /** True when {@code e} is a player's pet — see class doc. Cheap: it runs per led animal. */
    public static boolean isPet(Entity e) {
        // With the pets option off, nothing counts as a pet, so only the livestock rule can make
        // the butcher let go.
        if (e == null || !Config.on(Config.PETS_ON)) return false;
        if (e.isInvulnerable()) return true;
        if (e.hasCustomName()) return true;
        // Only an ownable animal that actually has an owner counts; an untamed one does not.
        if (e instanceof OwnableEntity o && o.getOwnerUUID() != null) return true;
        try {
            // Matches the entity's command tags (the ones the /tag command sets) against each
            // configured name.
            for (String tag : Config.PET_TAGS.get()) if (e.getTags().contains(tag)) return true;
        } catch (IllegalStateException early) {
            if (e.getTags().contains("ttpet")) return true;   // config not loaded yet: fall back to the default tag
        }
        return false;
    }

    /** Animal types that always count as village livestock. */
    private static final Set<EntityType<?>> LISTED =
            Set.of(EntityType.COW, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN);
    /** Further livestock types, by entity type tag ({@code data/zentetra_additions/tags/entity_type/}). */
    public static final TagKey<EntityType<?>> VILLAGE_LIVESTOCK =
            TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("zentetra_additions", "village_livestock"));

    /** The butcher only fetches animals its village raises; with the livestock-only option off, anything counts. */
    public static boolean isLivestock(Entity e) {
        if (e == null) return false;
        // If the config has not loaded, this falls through to the type check, as if livestock-only
        // were on.
        try { if (!Config.on(Config.LIVESTOCK_ONLY)) return true; } catch (IllegalStateException early) { /* default below */ }
        // Livestock is the fixed four types or any type in the village_livestock entity-type tag,
        // which data packs can extend.
        return LISTED.contains(e.getType()) || e.getType().is(VILLAGE_LIVESTOCK);
    }

    /** True when the butcher must not lead {@code e}: a player pet, or not village livestock at all. */
    public static boolean leaveAlone(Entity e) { return isPet(e) || !isLivestock(e); }

    static void tick(MinecraftServer server) {
        // The counter goes back to 0 on every 100th pass, so the check repeats at that interval.
        if (++ticks < CHECK_EVERY_TICKS) return;
        ticks = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Animals are collected first and released afterwards, so LedAnimals is not changed
            // while forEachLed is still walking it.
            List<Animal> pets = new ArrayList<>();
            try { LedAnimals.forEachLed(level, (a, v) -> { if (leaveAlone(a)) pets.add(a); }); }
            catch (RuntimeException | LinkageError e) { return; }
            for (Animal a : pets) releasePet(a);
        }
    }

    private static void releasePet(Animal a) {
        try {
            // The reason is worked out again here; when both rules apply, the pet reason is the
            // one logged.
            String why = isPet(a) ? "a player's pet" : "not village livestock";
            LedAnimals.release(a, why);   // stop the butcher leading it
            if (a.isLeashed()) a.dropLeash(true, false);   // unleash without dropping a lead item
            Log.info("Let go of " + a.getName().getString() + " at " + a.blockPosition().toShortString() + ": " + why);
        } catch (RuntimeException | LinkageError e) { /* left as it is */ }
    }
}
