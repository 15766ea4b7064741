// Stand-in for Minecraft: IronGolem (plain: made by a player or not, and its anger time).
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    private boolean playerCreated;
    private int angerTime;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    public boolean isPlayerCreated() { return playerCreated; }
    /**
     * Anger only counts down; nothing here sets it, and it is not saved, unlike the game's golem.
     */
    @Override public int getRemainingPersistentAngerTime() { return angerTime; }

    @Override
    public void tick() {
        super.tick();
        if (angerTime > 0) angerTime--;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PlayerCreated", playerCreated);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        playerCreated = tag.getBoolean("PlayerCreated");
    }
}
