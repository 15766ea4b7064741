// Stand-in for Minecraft: Registry (ids <-> objects of one kind, plus the tags of that kind). Built-in registries also
// fill themselves from the public static fields of a holder class (e.g. Items.BREAD -> minecraft:bread) on first use.
package net.minecraft.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagTable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Class<?> elementType;
    private final List<Class<?>> sources = new ArrayList<>();
    private final Method allMethod;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();
    private volatile boolean scanned;
    private boolean scanning;
    private boolean incomplete;
    /** How long the all() list was when last read. */
    private int allRead = -1;

    /** A registry; {@code defaultKey} (may be null) is what unknown ids and objects read as. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey, Class<?> elementType, Class<?>... sources) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.elementType = elementType;
        this.sources.addAll(List.of(sources));
        Method all = null;
        try {
            all = elementType.getMethod("all");
            if (!Modifier.isStatic(all.getModifiers())) all = null;
        } catch (NoSuchMethodException e) {
            // no all() list on this element class
        }
        this.allMethod = all;
    }

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null, Object.class); }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.put(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> id, T value) {
        return register(registry, id.location(), value);
    }

    private synchronized void put(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
        holders.put(id, new Holder.Reference<>(this, ResourceKey.create(key, id), value));
    }

    /**
     * Reads the holder classes' public static fields of the element type, and the element class's static all() list
     * when it has one; an element's id is its getIdString() when it has that method, else its lowercased field name.
     * Scans once; after a miss, reads the all() list again (and the fields, if a holder class was mid-init then).
     */
    private void scan() {
        if (!scanned) rescan(true);
    }

    /** After a miss: objects made since the first scan may be in the all() list (and in fields, if a class was mid-init). */
    private void rescanAfterMiss() { rescan(incomplete); }

    @SuppressWarnings("unchecked")
    private synchronized void rescan(boolean fields) {
        if (scanning) return;
        scanning = true;
        try {
            if (fields) incomplete = false;
            for (Class<?> c : fields ? sources : List.<Class<?>>of()) {
                for (Field f : c.getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !elementType.isAssignableFrom(f.getType()) && !f.getType().isAssignableFrom(elementType)) continue;
                    Object v;
                    try {
                        v = f.get(null);
                    } catch (IllegalAccessException | RuntimeException | LinkageError e) {
                        continue;
                    }
                    if (v == null) incomplete = true;
                    else if (elementType.isInstance(v)) add((T) v, f.getName().toLowerCase(Locale.ROOT));
                }
            }
            if (allMethod != null) {
                try {
                    // After a miss, the list is read again only when it has grown since it was last read.
                    if (allMethod.invoke(null) instanceof java.util.Collection<?> list && (fields || list.size() != allRead)) {
                        for (Object v : list) if (elementType.isInstance(v)) add((T) v, null);
                        allRead = list.size();
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    // the list could not be read: only the fields count
                }
            }
            scanned = true;
        } finally {
            scanning = false;
        }
    }

    private void add(T v, String fieldName) {
        if (byValue.containsKey(v)) return;
        String name = fieldName;
        try {
            Method m = v.getClass().getMethod("getIdString");
            if (m.invoke(v) instanceof String s) name = s;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no own id: the field name is the id
        }
        ResourceLocation id = name == null ? null : ResourceLocation.tryParse(name);
        if (id != null && !byId.containsKey(id)) put(id, v);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** The object's id; for an unknown object, the default id (or null when there is none). */
    public ResourceLocation getKey(T value) {
        scan();
        ResourceLocation id = byValue.get(value);
        if (id == null && value != null) {
            rescanAfterMiss();
            id = byValue.get(value);
        }
        return id != null ? id : defaultKey;
    }

    /** The object with this id; for an unknown id, the default object (or null when there is none). */
    public T get(ResourceLocation id) {
        T v = getOptional(id).orElse(null);
        return v != null || defaultKey == null ? v : byId.get(defaultKey);
    }

    public T get(ResourceKey<T> id) { return id == null ? null : getOptional(id.location()).orElse(null); }

    public Optional<T> getOptional(ResourceLocation id) {
        scan();
        if (id == null) return Optional.empty();
        T v = byId.get(id);
        if (v == null) {
            rescanAfterMiss();
            v = byId.get(id);
        }
        return Optional.ofNullable(v);
    }

    public boolean containsKey(ResourceLocation id) { return getOptional(id).isPresent(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getOptional(id).map(v -> holders.get(id));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return id == null ? Optional.empty() : getHolder(id.location()); }

    public int size() {
        scan();
        return byId.size();
    }

    public Stream<T> stream() {
        scan();
        return new ArrayList<>(byId.values()).stream();
    }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    public Stream<Holder.Reference<T>> holders() {
        scan();
        return new ArrayList<>(holders.values()).stream();
    }

    // ---- tags: members come from TagTable (the vanilla table plus data/<ns>/tags/<registry>/*.json) ----

    public boolean isInTag(TagKey<T> tag, ResourceLocation id) {
        return tag != null && TagTable.members(key.location(), tag.location()).contains(id);
    }

    public Stream<TagKey<T>> tagsOf(ResourceLocation id) {
        return TagTable.tagsContaining(key.location(), id).stream().map(t -> TagKey.create(key, t));
    }

    /** The tag's registered members, or empty when no tag of that name is known. */
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        if (tag == null || !TagTable.exists(key.location(), tag.location())) return Optional.empty();
        List<Holder<T>> out = new ArrayList<>();
        for (ResourceLocation id : TagTable.members(key.location(), tag.location())) getHolder(id).ifPresent(out::add);
        return Optional.of(new HolderSet.Named<>(tag, out));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(n -> n).orElse(List.of());
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return self.getHolder(id); }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
