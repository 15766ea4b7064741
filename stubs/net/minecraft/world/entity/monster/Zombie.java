// Stand-in for Minecraft: Zombie (plain: a baby flag; its loot, 0 to 2 rotten flesh).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override public boolean isBaby() { return baby; }
    /**
     * The flag changes no speed or size here, unlike the game's baby zombie.
     */
    public void setBaby(boolean baby) { this.baby = baby; }

    /**
     * Ignores looting, unlike the game's loot table.
     */
    @Override
    protected void dropFromLootTable(DamageSource source, boolean byPlayer) {
        spawnAtLocation(new ItemStack(Items.ROTTEN_FLESH, random.nextInt(3)));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("IsBaby", baby);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        baby = tag.getBoolean("IsBaby");
    }
}
