// Stand-in for Minecraft: ExperienceOrb (plain: an amount of experience).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * No getValue here, unlike Minecraft's orb.
 */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }
}
