/*
 * Replaces the away report's original "made" line with up to two lines: the top produced goods and
 * the top consumed goods, each showing up to five entries by count. The new lines take the old
 * line's place, or go right after the first line when there is no old line. When neither map has a
 * positive count, the list is left as it was.
 */
package net.zentetra.additions;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Rewrites the "while you were away" report so that it lists both the goods
 * the village made and the goods it used.
 */
public final class UsedReport {

    /**
     * The translation key that marks the original "made" line; only the first line with this key
     * is replaced.
     */
    private static final String MADE_KEY = "chat.dynamicvillages.away.made";
    /**
     * The most entries shown per line.
     */
    private static final int TOP = 5;

    private UsedReport() {}

    /**
     * Rewrites the report lines in place: the original "made" line is
     * replaced by a made line and a used line.
     */
    public static void rewrite(List<Component> lines, Map<String, Integer> produced,
                               Map<String, Integer> consumed) {
        // Find the original "made" line.
        int at = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getContents() instanceof TranslatableContents t
                    && t.getKey().equals(MADE_KEY)) {
                at = i;
                break;
            }
        }
        Component made = goods(produced);
        Component used = goods(consumed);
        // With nothing to show, returns before removing anything, so the original line stays.
        if (made == null && used == null) return;
        // Without an original line, inserts at index 1, just after the first line, or at 0 when
        // the list is empty.
        int insert = at >= 0 ? at : Math.min(1, lines.size());
        if (at >= 0) lines.remove(at);
        // Used is inserted first, and made is then inserted at the same index, so made ends up
        // above used.
        if (used != null) {
            lines.add(insert, Component.translatableWithFallback("chat.zentetra_additions.away.used",
                            "...and used: %s", used).withStyle(ChatFormatting.GRAY));
        }
        if (made != null) {
            lines.add(insert, Component.translatableWithFallback("chat.zentetra_additions.away.made",
                            "While you were away, the village made: %s", made)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static Component goods(Map<String, Integer> counts) {
        // Drops zero and negative counts, sorts by count from high to low, and keeps the first TOP
        // entries.
        List<Map.Entry<String, Integer>> top = counts.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .limit(TOP).toList();
        // Returning null tells rewrite to leave this line out.
        if (top.isEmpty()) return null;
        MutableComponent list = Component.empty();
        for (int i = 0; i < top.size(); i++) {
            if (i > 0) list.append(", ");
            String key = top.get(i).getKey();
            list.append(top.get(i).getValue() + " ");
            // Ids that are no known item show as the raw key.
            ResourceLocation id = ResourceLocation.tryParse(key);
            // A key that does not parse, or that names no registered item, falls back to the
            // literal key. For example, bread 12 and "foo" 3 render as "12 " plus the bread item's
            // name, then ", 3 foo".
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            list.append(item != null ? item.getDescription()
                    : Component.literal(key));
        }
        return list;
    }
}
