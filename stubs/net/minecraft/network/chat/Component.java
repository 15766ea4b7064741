// Stand-in for Minecraft: Component (a piece of chat text: own contents, a style and sibling components).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component followed by the text of its siblings, without formatting. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) out.append(c.getString());
        return out.toString();
    }

    /** A mutable copy with the same contents, style and (copied) siblings. */
    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents());
        m.setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(String.valueOf(text))); }

    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }
}
