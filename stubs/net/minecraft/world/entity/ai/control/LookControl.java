// Stand-in for Minecraft: LookControl (plain: records what the mob was told to look at).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Only records the target; unlike the game's, no tick turns the head.
 */
public class LookControl {
    protected final Mob mob;
    private Vec3 wanted;
    private float yMaxRotSpeed, xMaxRotAngle;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        this.wanted = new Vec3(x, y, z);
        this.yMaxRotSpeed = yMax;
        this.xMaxRotAngle = xMax;
    }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10f, 40f); }
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ(), yMax, xMax); }
}
