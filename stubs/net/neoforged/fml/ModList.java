// Stand-in for NeoForge: ModList, the ids of the mods present (filled by the start).
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> modIds = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public void add(String modId) {
        modIds.add(modId);
    }

    public void clear() {
        modIds.clear();
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    /** The ids in the order they were added. */
    public Set<String> getModIds() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(modIds));
    }
}
