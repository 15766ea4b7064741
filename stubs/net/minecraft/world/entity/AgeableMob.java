// Stand-in for Minecraft: AgeableMob (plain: an age; below zero is a baby; the age moves a tick towards zero each tick).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override public boolean isBaby() { return age < 0; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    @Override
    public void tick() {
        super.tick();
        if (age != 0) age += age < 0 ? 1 : -1;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
    }
}
