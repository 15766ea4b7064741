/*
 * Builds a chat line that shows a short coloured text, with any detail lines attached as a hover
 * tooltip behind a grey tail. It also flattens such a line back into one plain string, which works
 * only because full() strips the exact tail and reads the hover that of() adds.
 */
package net.zentetra.additions;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * One-line hints: a short reason on chat/action-bar with the detail tucked into
 * a hover tooltip behind "(hover for details)", instead of dumping a paragraph.
 */
public final class BriefLine {
    private static final String TAIL = " (hover for details)";
    private BriefLine() {}

    /** {@code text} shown inline with {@code color}; the detail lines become a hover. */
    public static MutableComponent of(String text, ChatFormatting color, String... detail) {
        // Null and empty detail entries are skipped, and filled records whether any line went in,
        // so newlines go only between kept lines.
        MutableComponent hover = Component.empty();
        boolean filled = false;
        for (String d : detail) {
            if (d == null || d.isEmpty()) continue;
            if (filled) hover.append("\n");
            hover.append(Component.literal(d).withStyle(ChatFormatting.WHITE));
            filled = true;
        }
        MutableComponent line = Component.literal(text).withStyle(color);
        // With no usable detail, the tail and hover are left off and the line reads as plain text.
        if (!filled) return line;
        line.append(Component.literal(TAIL).withStyle(ChatFormatting.DARK_GRAY));
        HoverEvent h = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover);
        return line.withStyle(s -> s.withHoverEvent(h));
    }

    /** The full reason - short text plus the hover detail, inline. */
    public static String full(Component c) {
        // For example, "Blocked (hover for details)" with hover "No wood" gives "Blocked: No
        // wood", and any newlines in the hover become spaces.
        String head = c.getString().replace(TAIL, "");
        HoverEvent h = c.getStyle().getHoverEvent();
        Component detail = h == null ? null : h.getValue(HoverEvent.Action.SHOW_TEXT);
        return detail == null ? head : head + ": " + detail.getString().replace('\n', ' ');
    }
}
