// Stand-in for NeoForge: BlockDropsEvent, the item entities a broken block drops and who broke it.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.Event;

public class BlockDropsEvent extends Event {
    private final List<ItemEntity> drops;
    private final Entity breaker;

    public BlockDropsEvent(List<ItemEntity> drops, Entity breaker) {
        this.drops = drops;
        this.breaker = breaker;
    }

    public List<ItemEntity> getDrops() {
        return drops;
    }

    /** Who broke the block, or null. */
    public Entity getBreaker() {
        return breaker;
    }
}
