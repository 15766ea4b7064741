// Stand-in for Minecraft: ItemEntity (plain: a dropped stack, its pickup delay, thrower and owner).
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay, age;
    /**
     * The target is kept only for saves; no pickup here checks it.
     */
    private UUID thrower, target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    /** Ticks it has been lying in the world. */
    public int getAge() { return age; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack == null ? ItemStack.EMPTY : stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setThrower(Entity by) { thrower = by == null ? null : by.getUUID(); }
    /** The entity that threw it, when it is loaded in this level. */
    public Entity getOwner() {
        return thrower != null && level() instanceof ServerLevel sl ? sl.getEntity(thrower) : null;
    }

    /**
     * Only counts down and ages; no falling, merging, pickup or despawn at 6000 ticks, unlike the
     * game's item.
     */
    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putShort("Age", (short) age);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty() && level() instanceof ServerLevel sl) tag.put("Item", item.save(sl.registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        pickupDelay = tag.getInt("PickupDelay");
        age = tag.getInt("Age");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (level() instanceof ServerLevel sl) setItem(ItemStack.parseOptional(sl.registryAccess(), tag.getCompound("Item")));
    }
}
