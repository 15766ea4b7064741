// Stand-in for Minecraft: Screen (a client window: its title and size; nothing is drawn here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    /** Sets the window size and lays the screen out. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}
}
