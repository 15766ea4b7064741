// Stand-in for the host villages mod: DietMemory, the foods a villager ate lately (plain list).
package com.alex.test.village.stats;

import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.world.item.Item;

public class DietMemory {
    private final Deque<Item> recent = new ArrayDeque<>();

    /** How many of the remembered meals were this item. */
    public int timesEaten(Item item) {
        int n = 0;
        for (Item i : recent) if (i == item) n++;
        return n;
    }
}
