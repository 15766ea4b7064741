// Stand-in for Minecraft: DataComponentPatch (how an item stack's data differs from its item's defaults: a value
// per changed kind, or empty for a removed default).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> map;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public int size() { return map.size(); }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.map.equals(map); }

    @Override
    public int hashCode() { return map.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(e.getValue().isPresent() ? "" : "!").append(e.getKey()).append(e.getValue().map(v -> "=>" + v).orElse(""));
        }
        return sb.append('}').toString();
    }
}
