// Stand-in for the host villages mod: VillagerScreen, the villager window with its tabs (plain: sizes held in fields).
package com.alex.test.ui.screen;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class VillagerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private static final int[] TAB_HEIGHTS = {166, 194, 180};

    private int tab;
    private int top;

    public VillagerScreen(AbstractContainerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    public int tab() { return tab; }

    /** The window's height for the open tab. */
    private void sizeForTab() {
        imageHeight = TAB_HEIGHTS[Math.max(0, Math.min(TAB_HEIGHTS.length - 1, tab))];
    }

    /** Lays the window out: centred, at least 24 from the top edge. */
    protected void init() {
        sizeForTab();
        top = Math.clamp((long) (height - imageHeight) / 2, 24, Math.max(24, height - imageHeight - 24));
    }
}
