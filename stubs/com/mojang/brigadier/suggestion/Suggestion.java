// Replacement for Brigadier: Suggestion (one completion: the text that replaces a span, and an optional tooltip).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public Suggestion(StringRange range, String text) { this(range, text, null); }

    public StringRange getRange() { return range; }
    public String getText() { return text; }

    /** This suggestion widened to the given span, keeping the text around it from the command. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        StringBuilder out = new StringBuilder();
        if (range.getStart() < this.range.getStart()) out.append(command, range.getStart(), this.range.getStart());
        out.append(text);
        if (range.getEnd() > this.range.getEnd()) out.append(command, this.range.getEnd(), range.getEnd());
        return new Suggestion(range, out.toString(), tooltip);
    }

    @Override
    public String toString() {
        return tooltip == null ? text : text + " (" + tooltip.getString() + ")";
    }
}
