// Stand-in for Minecraft: Explosion (plain: where, how big, who caused it, whether it breaks blocks, and the blocks it breaks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }

    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public Level level() { return level; }
    public Vec3 center() { return center; }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    /** Who is behind it: the shooter of a projectile, the entity itself when it is living, otherwise nobody. */
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity owner) return owner;
        return source instanceof LivingEntity l ? l : null;
    }
    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }
    /** The blocks it breaks. */
    public List<BlockPos> getToBlow() { return toBlow; }
}
