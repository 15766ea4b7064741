// Stand-in for Minecraft: WanderingTrader (plain: despawn delay and wander target).
package net.minecraft.world.entity.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;
    private BlockPos wanderTarget;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    public void setDespawnDelay(int delay) { this.despawnDelay = delay; }
    public void setWanderTarget(BlockPos target) { this.wanderTarget = target; }
}
