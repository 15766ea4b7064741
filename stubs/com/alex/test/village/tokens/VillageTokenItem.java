// Stand-in for the host villages mod: VillageTokenItem, the token put in a building's item frame.
package com.alex.test.village.tokens;

import net.minecraft.world.item.Item;

public class VillageTokenItem extends Item {
    public VillageTokenItem(Item.Properties properties) {
        super(properties);
    }
}
