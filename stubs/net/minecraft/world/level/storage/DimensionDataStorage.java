// Stand-in for Minecraft: DimensionDataStorage (plain: SavedData per name, read from and written to <name>.dat in the data folder).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }

    /** The data under the name: kept, else loaded from its file, else made empty. */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) return found;
        T made = factory.constructor().get();
        cache.put(name, made);
        return made;
    }

    /** The data under the name, kept or loaded from its file; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d != null) return (T) d;
        Path f = file(name);
        if (!Files.exists(f)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            T loaded = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, loaded);
            return loaded;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load saved data " + f, e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty data to <name>.dat as {data: ..., DataVersion} and marks it clean. */
    public void save() {
        for (var e : cache.entrySet()) {
            SavedData d = e.getValue();
            if (!d.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", d.save(new CompoundTag(), registries));
            root.putInt("DataVersion", 3953);
            try {
                NbtIo.writeCompressed(root, file(e.getKey()));
            } catch (IOException ex) {
                throw new UncheckedIOException("Could not save saved data " + file(e.getKey()), ex);
            }
            d.setDirty(false);
        }
    }
}
