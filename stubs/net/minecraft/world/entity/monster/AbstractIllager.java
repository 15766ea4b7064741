// Stand-in for Minecraft: AbstractIllager (plain: the patrol-leader flag of a raider).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends Monster {
    private boolean patrolLeader;

    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }

    public void setPatrolLeader(boolean leader) { this.patrolLeader = leader; }
}
