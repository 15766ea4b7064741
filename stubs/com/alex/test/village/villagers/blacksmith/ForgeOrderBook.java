// Stand-in for the host villages mod: ForgeOrderBook (the forge's tool kinds, and the stock it can recycle).
package com.alex.test.village.villagers.blacksmith;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public final class ForgeOrderBook {
    private ForgeOrderBook() {}

    public enum ToolKind { PICKAXE, AXE, HOE, SWORD }

    /** A worn item in a Storage (by its door) that the forge could recycle. */
    public record Recyclable(BlockPos storageDoor, ItemStack stack) {}

    /** What the forge knows is in the village's Storage. */
    public static class Stock {
        private final List<Recyclable> recyclables = new ArrayList<>();

        public List<Recyclable> recyclables() { return recyclables; }
    }
}
