// Stand-in for the host villages mod: VillagerSkills, a villager's job levels, experience and intelligence (plain: held in maps).
package com.alex.test.village.stats;

import com.alex.test.village.villagers.core.Profession;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class VillagerSkills {
    /** Experience needed per level. */
    public static final float XP_PER_LEVEL = 100f;
    public static final int MAX_LEVEL = 100;

    private final Map<Profession, Float> experience = new EnumMap<>(Profession.class);
    private final Map<Profession, Integer> levels = new EnumMap<>(Profession.class);
    private float intelligence;

    public float intelligence() { return intelligence; }

    public void addIntelligence(float amount) { intelligence = Math.max(0f, intelligence + amount); }

    public int level(Profession job) { return levels.getOrDefault(job, 0); }

    public float experience(Profession job) { return experience.getOrDefault(job, 0f); }

    /** Adds work experience; every XP_PER_LEVEL points raise the level by one. */
    public void addWorkExperience(Profession job, float amount) {
        float xp = experience.merge(job, amount, Float::sum);
        int reached = Math.min(MAX_LEVEL, (int) (xp / XP_PER_LEVEL));
        if (reached > level(job)) levels.put(job, reached);
    }

    public void clearExperience(Profession job) { experience.remove(job); }

    private void setLevel(Profession job, int level) { levels.put(job, Math.max(0, Math.min(MAX_LEVEL, level))); }

    private void atLeast(Profession job, int level) { if (level(job) < level) setLevel(job, level); }

    public void setLumberjackLevelAtLeast(int l) { atLeast(Profession.LUMBERJACK, l); }
    public void setFarmerLevelAtLeast(int l) { atLeast(Profession.FARMER, l); }
    public void setMinerLevelAtLeast(int l) { atLeast(Profession.MINER, l); }
    public void setDruidLevelAtLeast(int l) { atLeast(Profession.DRUID, l); }
    public void setCookLevelAtLeast(int l) { atLeast(Profession.COOK, l); }
    public void setBardLevelAtLeast(int l) { atLeast(Profession.BARD, l); }
    public void setCaptainLevelAtLeast(int l) { atLeast(Profession.CAPTAIN, l); }
    public void setGuardLevelAtLeast(int l) { atLeast(Profession.GUARD, l); }
    public void setArcherLevelAtLeast(int l) { atLeast(Profession.ARCHER, l); }
    public void setBlacksmithLevelAtLeast(int l) { atLeast(Profession.BLACKSMITH, l); }
    public void setTeacherLevelAtLeast(int l) { atLeast(Profession.TEACHER, l); }
    public void setClericLevelAtLeast(int l) { atLeast(Profession.CLERIC, l); }
    public void setButcherLevelAtLeast(int l) { atLeast(Profession.BUTCHER, l); }
    public void setRancherLevelAtLeast(int l) { atLeast(Profession.RANCHER, l); }
    public void setMageLevelAtLeast(int l) { atLeast(Profession.MAGE, l); }
    public void setEnchanterLevelAtLeast(int l) { atLeast(Profession.ENCHANTER, l); }

    /** Writes the skills into the tag and returns it. */
    public CompoundTag save(CompoundTag tag) {
        tag.putFloat("Intelligence", intelligence);
        CompoundTag xp = new CompoundTag(), lv = new CompoundTag();
        experience.forEach((k, v) -> xp.putFloat(k.name(), v));
        levels.forEach((k, v) -> lv.putInt(k.name(), v));
        tag.put("Experience", xp);
        tag.put("Levels", lv);
        return tag;
    }

    /** Reads back what save wrote. */
    public void load(CompoundTag tag) {
        intelligence = tag.getFloat("Intelligence");
        CompoundTag xp = tag.getCompound("Experience"), lv = tag.getCompound("Levels");
        for (String k : xp.getAllKeys()) experience.put(Profession.valueOf(k), xp.getFloat(k));
        for (String k : lv.getAllKeys()) levels.put(Profession.valueOf(k), lv.getInt(k));
    }
}
