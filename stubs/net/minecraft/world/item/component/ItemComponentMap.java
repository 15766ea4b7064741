// Stand-in for Minecraft's item data component maps (plain: a typed map from component type to value).
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;

public class ItemComponentMap {
    private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    public <T> void set(DataComponentType<? super T> type, T value) {
        if (value == null) values.remove(type); else values.put(type, value);
    }
    public void remove(DataComponentType<?> type) { values.remove(type); }
    public int size() { return values.size(); }

    @Override public boolean equals(Object o) { return o instanceof ItemComponentMap m && m.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
