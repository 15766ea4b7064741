// Stand-in for the host villages mod: PupilRecord (what a pupil has learned today, kept in a tag).
package com.alex.test.village.villagers.teacher;

import com.alex.test.village.stats.VillagerSkills;
import net.minecraft.nbt.CompoundTag;

public final class PupilRecord {
    private PupilRecord() {}

    /** Adds up to {@code amount} intelligence, at most {@code cap} a day; answers what was added. */
    public static float learn(CompoundTag tag, VillagerSkills skills, long day, float amount, float cap) {
        if (tag.getLong("Day") != day) { tag.putLong("Day", day); tag.putFloat("Learned", 0F); }
        float got = Math.max(0F, Math.min(amount, cap - tag.getFloat("Learned")));
        if (got <= 0F) return 0F;
        skills.addIntelligence(got);
        tag.putFloat("Learned", tag.getFloat("Learned") + got);
        return got;
    }
}
