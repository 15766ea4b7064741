// Stand-in for Minecraft: PathNavigation (plain: where it was sent and at what speed; each tick a step straight there on
// the ground: it steps up at most one block, walks off no drop deeper than three, and stops when it is blocked for a
// second or can't get up to where it was sent; a mob without gravity flies straight. No pathfinding.)
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** The deepest drop a walker steps off, as the game's mobs keep to. */
    public static final int MAX_DROP = 3;
    /** Ticks a walker stays blocked before it gives up. */
    private static final int BLOCKED_TICKS = 20;
    protected final Mob mob;
    private Vec3 target;
    private double speed;
    private int blocked;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        this.blocked = 0;
        return true;
    }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    /** Done when it has no target left: it got there, was stopped, or gave up. */
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { target = null; }

    /** Nothing to bump into there: no collision shape, or an open door or gate. */
    public static boolean passable(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof DoorBlock || s.getBlock() instanceof FenceGateBlock) return s.getValue(DoorBlock.OPEN);
        return s.getCollisionShape(level, pos).isEmpty();
    }

    /** A block to stand on: it collides and is no taller than a block (not a fence, wall, gate or door). */
    public static boolean standable(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return !s.getCollisionShape(level, pos).isEmpty() && !(s.getBlock() instanceof FenceBlock
                || s.getBlock() instanceof WallBlock || s.getBlock() instanceof FenceGateBlock || s.getBlock() instanceof DoorBlock);
    }

    /** How far below the feet cell the ground is: 0 when it stands on it, -1 when nothing at all is below (no ground was
     *  ever made there). */
    public static int dropBelow(Level level, BlockPos feet) {
        for (int d = 0; feet.getY() - d - 1 >= level.getMinBuildHeight(); d++)
            if (!passable(level, feet.below(d + 1))) return d;
        return -1;
    }

    /** The mob's tick: a step toward the target (its movement speed times the speed it was sent at); it stops there. */
    public void tick() {
        if (target == null) return;
        double step = speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (mob.isNoGravity()) {
            Vec3 to = target.subtract(mob.position());
            double left = to.length();
            Vec3 at = left <= step ? target : mob.position().add(to.scale(step / left));
            mob.setPos(at.x, at.y, at.z);
            if (left <= step) target = null;
            return;
        }
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ(), left = Math.sqrt(dx * dx + dz * dz);
        if (left <= 1.0E-4) {
            // over the spot: there when the feet are within a block of it, else it can't get up (or down) there
            target = null;
            return;
        }
        double nx = left <= step ? target.x : mob.getX() + dx * step / left, nz = left <= step ? target.z : mob.getZ() + dz * step / left;
        Level level = mob.level();
        BlockPos from = mob.blockPosition(), to = BlockPos.containing(nx, mob.getY(), nz);
        double ny = mob.getY();
        if (to.getX() != from.getX() || to.getZ() != from.getZ()) {
            if (!passable(level, to) || !passable(level, to.above())) {
                // a step up: one block, with room for the head there and above it here
                if (standable(level, to) && passable(level, to.above()) && passable(level, to.above(2))
                        && passable(level, from.above(2))) ny = to.getY() + 1;
                else { if (++blocked >= BLOCKED_TICKS) target = null; return; }
            } else if (dropBelow(level, to) > MAX_DROP) {
                if (++blocked >= BLOCKED_TICKS) target = null;
                return;
            }
        }
        blocked = 0;
        mob.setPos(nx, ny, nz);
        if (left <= step) target = null;
    }
}
