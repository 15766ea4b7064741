// Stand-in for Minecraft: AbstractArrow (plain: pickup rule, base damage, the stack it gives back and the weapon that shot
// it; it flies straight, without gravity, and sticks in the first solid block for a minute, or hits the first living
// entity it meets (not its owner) for its base damage times its speed, rounded up).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        pickupItemStack = pickupItem.copy();
        firedFromWeapon = weapon == null ? null : weapon.copy();
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    private int inGroundTicks = -1;

    /** A tick of flight, in four steps; an arrow that stuck in a block is gone a minute later. */
    @Override
    public void tick() {
        super.tick();
        if (inGroundTicks >= 0 && ++inGroundTicks >= 1200) discard();
        if (inGroundTicks >= 0 || isRemoved() || !(level() instanceof ServerLevel level)) return;
        Vec3 step = getDeltaMovement().scale(0.25);
        for (int i = 0; i < 4; i++) {
            Vec3 at = position().add(step);
            for (Entity e : level.getEntities(this, getBoundingBox().expandTowards(step.x, step.y, step.z).inflate(1.0),
                    e -> e instanceof LivingEntity && e != getOwner() && e.isAlive() && e.getBoundingBox().inflate(0.3).contains(at))) {
                e.hurt(level.damageSources().arrow(this, getOwner()), (float) Math.ceil(getDeltaMovement().length() * baseDamage));
                discard();
                return;
            }
            BlockPos block = BlockPos.containing(at);
            if (!level.getBlockState(block).getCollisionShape(level, block).isEmpty()) {
                inGroundTicks = 0;
                setDeltaMovement(Vec3.ZERO);
                return;
            }
            setPos(at.x, at.y, at.z);
        }
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    public ItemStack getWeaponItem() { return firedFromWeapon; }
}
