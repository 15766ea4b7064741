// Stand-in for Minecraft: ZombieVillager (plain: who started its cure and the time left).
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    private UUID conversionStarter;
    private int villagerConversionTime = -1;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() { return villagerConversionTime > -1; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ConversionTime", isConverting() ? villagerConversionTime : -1);
        if (conversionStarter != null) tag.putUUID("ConversionPlayer", conversionStarter);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        villagerConversionTime = tag.contains("ConversionTime") ? tag.getInt("ConversionTime") : -1;
        conversionStarter = tag.hasUUID("ConversionPlayer") ? tag.getUUID("ConversionPlayer") : null;
    }
}
