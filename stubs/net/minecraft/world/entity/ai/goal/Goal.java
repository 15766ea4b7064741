// Stand-in for Minecraft: Goal (the hooks a goal selector runs; no AI here).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();
    public void start() { }
    public void stop() { }
    public void tick() { }
}
