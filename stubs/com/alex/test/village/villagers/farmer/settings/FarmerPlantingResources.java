// Stand-in for the host villages mod: FarmerPlantingResources (what a farmer can plant, and the crop each grows).
package com.alex.test.village.villagers.farmer.settings;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class FarmerPlantingResources {
    private static final Map<Item, Block> CROPS = Map.of(
            Items.WHEAT_SEEDS, Blocks.WHEAT, Items.CARROT, Blocks.CARROTS, Items.BEETROOT_SEEDS, Blocks.BEETROOTS);

    private FarmerPlantingResources() {}

    public static boolean isSupported(Item item) { return CROPS.containsKey(item); }

    /** The crop block the item grows, or null. */
    public static Block cropFor(Item item) { return CROPS.get(item); }
}
