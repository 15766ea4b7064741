// Stand-in for Minecraft: DataComponentPredicate (item data that a stack must carry, kind by kind, to match).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public final class DataComponentPredicate {
    public static final DataComponentPredicate EMPTY = new DataComponentPredicate(Map.of());

    private final Map<DataComponentType<?>, Object> expected;

    private DataComponentPredicate(Map<DataComponentType<?>, Object> expected) {
        this.expected = Collections.unmodifiableMap(new LinkedHashMap<>(expected));
    }

    public static Builder builder() { return new Builder(); }

    /** Whether the stack carries every expected value. */
    public boolean test(ItemStack stack) {
        for (Map.Entry<DataComponentType<?>, Object> e : expected.entrySet())
            if (!Objects.equals(stack.get(e.getKey()), e.getValue())) return false;
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPredicate p && p.expected.equals(expected); }

    @Override
    public int hashCode() { return expected.hashCode(); }

    @Override
    public String toString() { return expected.toString(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> expected = new LinkedHashMap<>();

        public <T> Builder expect(DataComponentType<? super T> type, T value) {
            expected.put(type, value);
            return this;
        }

        public DataComponentPredicate build() { return new DataComponentPredicate(expected); }
    }
}
