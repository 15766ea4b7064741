// Stand-in for Minecraft: HolderSet (a list of holders; Named is the member list of one tag).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() { return contents().size(); }

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        @Override
        public List<Holder<T>> contents() { return contents; }

        @Override
        public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
