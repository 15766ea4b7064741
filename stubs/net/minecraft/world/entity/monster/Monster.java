// Stand-in for Minecraft: Monster (plain AI: once a second it takes the nearest villager or player within 16 blocks as
// its target and goes for it; Mob's tick does the hitting).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    /** How far a monster looks for someone to attack. */
    public static final double FOLLOW_RANGE = 16.0;

    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        xpReward = 5;
    }

    @Override
    public void tick() {
        super.tick();
        if (isNoAi() || isRemoved() || tickCount % 20 != 0 || level().isClientSide()) return;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || distanceToSqr(target) > FOLLOW_RANGE * FOLLOW_RANGE) {
            target = null;
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(FOLLOW_RANGE),
                    e -> e.isAlive() && (e instanceof Npc || e instanceof Player p && !p.isCreative())))
                if (target == null || distanceToSqr(e) < distanceToSqr(target)) target = e;
            if (target != getTarget()) setTarget(target);
        }
        if (target != null) getNavigation().moveTo(target, 1.0);
    }
}
