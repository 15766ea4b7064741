// Stand-in for Minecraft: Mob (plain: target, navigation, controls, goals, leash, persistence; its AI tick only steps its
// navigation, falls a block a tick while nothing is under its feet, and hits a target within reach).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired, noAi;
    private Entity leashHolder;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        jumpControl = new JumpControl(this);
    }

    public LivingEntity getTarget() { return target; }
    /** Sets the target through NeoForge's LivingChangeTargetEvent, as the game does (cancelled: unchanged). */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent e = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!e.isCanceled()) this.target = e.getNewAboutToBeSetTarget();
    }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }

    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }

    /** The AI's part of a tick, kept plain: the navigation steps, the mob falls a block while nothing is under its feet
     *  (not where no ground was ever made), and a living target within 2 blocks (in three dimensions) is hit every 20
     *  ticks. */
    @Override
    public void tick() {
        super.tick();
        if (noAi || isRemoved() || !(level() instanceof ServerLevel)) return;
        navigation.tick();
        if (!isNoGravity() && !isPassenger() && !isSleeping()) {
            BlockPos feet = BlockPos.containing(getX(), getY() + 0.2, getZ());
            if (PathNavigation.dropBelow(level(), feet) > 0) {
                setPos(getX(), feet.getY() - 1, getZ());
                fallDistance++;
            } else resetFallDistance();
        }
        if (attackCooldown > 0) attackCooldown--;
        else if (target != null && target.isAlive() && distanceToSqr(target) <= 4.0) {
            attackCooldown = 20;
            doHurtTarget(target);
        }
    }

    /** A melee hit: the game's hurt, for the mob's attack damage. */
    public boolean doHurtTarget(Entity target) {
        return target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
    /** Equipment is not dropped on death here, so the chance is not kept. */
    public void setDropChance(EquipmentSlot slot, float chance) { }
    @Override public int getExperienceReward(ServerLevel level, Entity killer) { return xpReward; }

    // --- leash ---
    public boolean isLeashed() { return leashHolder != null; }
    public void setLeashedTo(Entity holder, boolean broadcast) { this.leashHolder = holder; }
    public void dropLeash(boolean broadcast, boolean dropItem) { this.leashHolder = null; }

    /** A player's right-click: the mob's own handling decides. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Readies a fresh mob for the world; nothing needs readying here. */
    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData data) {
        return data;
    }

    public boolean checkSpawnRules(Level level, MobSpawnType reason) { return true; }
    /** Free of other living entities where it stands. */
    public boolean checkSpawnObstruction(Level level) {
        return !(level instanceof ServerLevel sl)
                || sl.getEntities(this, getBoundingBox(), e -> e instanceof LivingEntity && e.isAlive()).isEmpty();
    }
    public void playAmbientSound() { }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
