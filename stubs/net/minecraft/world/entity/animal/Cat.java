// Stand-in for Minecraft: Cat (plain: its owner, once tamed).
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

/**
 * Owner comes only from a loaded save; nothing here tames the cat.
 */
public class Cat extends Animal implements OwnableEntity {
    private UUID owner;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    @Override public UUID getOwnerUUID() { return owner; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
