// Stand-in for Minecraft: ItemLike (anything that stands for an item: items and blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
