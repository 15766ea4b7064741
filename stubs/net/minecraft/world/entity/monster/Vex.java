// Stand-in for Minecraft: Vex (plain: the mob that summoned it; it flies, with no gravity, as the game's vex does).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private Mob owner;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public Mob getOwner() { return owner; }
}
