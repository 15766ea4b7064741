// Stand-in for Minecraft: RegistryAccess (every registry by key: the built-in ones, and the data-driven ones such as
// enchantments, shared by all instances and empty until something registers into them).
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    static {
        REGISTRIES.put(BuiltInRegistries.ITEM.key(), BuiltInRegistries.ITEM);
        REGISTRIES.put(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK);
        REGISTRIES.put(BuiltInRegistries.ENTITY_TYPE.key(), BuiltInRegistries.ENTITY_TYPE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.of((Registry<E>) REGISTRIES.computeIfAbsent(key, k -> new Registry((ResourceKey) k)));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow();
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
}
