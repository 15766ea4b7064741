// Stand-in for NeoForge: ItemTossEvent, a player threw an item out (the item entity it became).
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.Event;

public class ItemTossEvent extends Event {
    private final ItemEntity entity;

    public ItemTossEvent(ItemEntity entity) {
        this.entity = entity;
    }

    public ItemEntity getEntity() {
        return entity;
    }
}
