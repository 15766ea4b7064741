// Stand-in for Minecraft: PathNavigation (plain: records where it was sent and at what speed; no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    /** Done when it has no target left, or the mob stands within a block of it. */
    public boolean isDone() {
        if (target != null && mob.distanceToSqr(target) < 1.0) target = null;
        return target == null;
    }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { target = null; }
}
