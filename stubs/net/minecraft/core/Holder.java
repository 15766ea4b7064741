// Stand-in for Minecraft: Holder (a value, optionally with its registry key and the tags its registry gives it).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A bare value with no registry behind it. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

        @Override
        public boolean is(TagKey<T> tag) { return false; }

        @Override
        public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A registered value: its key, and its registry for tag membership. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public boolean is(TagKey<T> tag) { return owner != null && owner.isInTag(tag, key.location()); }

        @Override
        public Stream<TagKey<T>> tags() { return owner == null ? Stream.empty() : owner.tagsOf(key.location()); }

        /**
         * Two Reference objects with the same key and an equal value count as equal here, while
         * Minecraft's Holder.Reference keeps identity equality.
         */
        @Override
        public boolean equals(Object o) { return o instanceof Reference<?> r && r.key == key && java.util.Objects.equals(r.value, value); }

        @Override
        public int hashCode() { return key.hashCode(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
