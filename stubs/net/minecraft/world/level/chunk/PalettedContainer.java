// Stand-in for Minecraft: PalettedContainer (plain: the values held by a section, queried by predicate).
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Collection<T> values;
    private final T fill;

    /** A view of the distinct values present, plus the value of unset entries (null when all are set). */
    public PalettedContainer(Collection<T> values, T fill) { this.values = values; this.fill = fill; }

    public boolean maybeHas(Predicate<T> test) {
        if (fill != null && test.test(fill)) return true;
        for (T v : values) if (test.test(v)) return true;
        return false;
    }
}
