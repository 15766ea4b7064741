// Stand-in for Minecraft: Animal (plain: its love time and who caused it; two of a kind in love within 8 blocks have a
// baby, as the game's breeding does, and wait 6000 ticks before they breed again).
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Ready to breed for 600 ticks; the player (or nobody) gets the credit. */
    public void setInLove(Player player) {
        inLove = 600;
        loveCause = player == null ? null : player.getUUID();
    }

    public boolean isInLove() { return inLove > 0; }

    /** Grown and not waiting after a birth. */
    public boolean canFallInLove() { return getAge() == 0 && !isInLove(); }

    @Override
    public void tick() {
        super.tick();
        if (inLove > 0) inLove--;
        if (inLove == 0 || !(level() instanceof ServerLevel level)) return;
        for (Animal mate : level.getEntitiesOfClass(Animal.class, getBoundingBox().inflate(8),
                a -> a != this && a.getType() == getType() && a.isInLove() && a.isAlive())) {
            if (!(getType().create(level) instanceof Animal baby)) return;
            baby.setAge(-24000);
            baby.moveTo((getX() + mate.getX()) / 2, getY(), (getZ() + mate.getZ()) / 2, 0f, 0f);
            level.addFreshEntity(baby);
            for (Animal parent : new Animal[] {this, mate}) {
                parent.inLove = 0;
                parent.setAge(6000);
            }
            return;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
        if (loveCause != null) tag.putUUID("LoveCause", loveCause);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
        loveCause = tag.hasUUID("LoveCause") ? tag.getUUID("LoveCause") : null;
    }
}
