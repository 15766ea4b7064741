// Stand-in for Minecraft: PathNavigation (plain: where it was sent and at what speed; each tick a step straight there, no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
    /** Done when it has no target left: it got there, or was stopped. */
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { target = null; }

    /** The mob's tick: a step straight toward the target (its movement speed times the speed it was sent at); it stops there. */
    public void tick() {
        if (target == null) return;
        Vec3 to = target.subtract(mob.position());
        double left = to.length(), step = speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        Vec3 at = left <= step ? target : mob.position().add(to.scale(step / left));
        mob.setPos(at.x, at.y, at.z);
        if (left <= step) target = null;
    }
}
