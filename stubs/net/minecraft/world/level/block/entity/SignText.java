// Stand-in for Minecraft: SignText (plain: four lines of a sign side; setMessage gives a new text).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;

    public SignText() { this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}); }
    private SignText(Component[] messages) { this.messages = messages; }

    public SignText setMessage(int line, Component text) {
        Component[] m = Arrays.copyOf(messages, 4);
        m[line] = text;
        return new SignText(m);
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        for (Component c : messages) b.append(b.isEmpty() ? "" : " / ").append(c.getString());
        return b.toString();
    }
}
