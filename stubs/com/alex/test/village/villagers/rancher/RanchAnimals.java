// Stand-in for the host villages mod: RanchAnimals (what each ranch animal gives and eats).
package com.alex.test.village.villagers.rancher;

import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class RanchAnimals {
    private static final Map<EntityType<?>, String> MEAT = Map.of(
            EntityType.COW, "beef", EntityType.PIG, "porkchop", EntityType.SHEEP, "mutton", EntityType.CHICKEN, "chicken");
    private static final Map<EntityType<?>, List<String>> FEED = Map.of(
            EntityType.COW, List.of("wheat"), EntityType.SHEEP, List.of("wheat"),
            EntityType.PIG, List.of("carrot", "potato", "beetroot"),
            EntityType.CHICKEN, List.of("wheat_seeds", "melon_seeds", "pumpkin_seeds", "beetroot_seeds"));

    private RanchAnimals() {}

    private static Item item(String path) { return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path)); }

    /** The raw meat this kind drops, or null for kinds that are not ranch meat animals. */
    public static Item meatFor(EntityType<?> type) {
        String m = MEAT.get(type);
        return m == null ? null : item(m);
    }

    /** What this kind is bred with (empty for other kinds). */
    public static List<Item> breedFoodsFor(EntityType<?> type) {
        return FEED.getOrDefault(type, List.of()).stream().map(RanchAnimals::item).toList();
    }
}
