// Stand-in for Minecraft: Villager (plain: its data and experience).
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData("minecraft:none", 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return villagerData; }
    public int getVillagerXp() { return villagerXp; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Separate tags here; the game stores profession and level in one VillagerData compound.
        tag.putString("Profession", villagerData.profession());
        tag.putInt("Level", villagerData.level());
        tag.putInt("Xp", villagerXp);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Profession")) villagerData = new VillagerData(tag.getString("Profession"), tag.getInt("Level"));
        villagerXp = tag.getInt("Xp");
    }
}
