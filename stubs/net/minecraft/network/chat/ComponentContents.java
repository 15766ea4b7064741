// Stand-in for Minecraft: ComponentContents (the own text of a component, before its siblings).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text these contents read as. */
    String text();
}
