// Stand-in for Minecraft: LivingEntity (plain: health, attributes, equipment, effects, sleep and who hurt it; damage
// (in-wall damage too) and death post NeoForge's events as the game does; no simulation).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private static final EquipmentSlot[] HANDS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private BlockPos sleepingPos;
    public int hurtTime, deathTime;
    /** Ticks its eyes have been in a wall without a break. */
    private int inWallTicks;
    public float yHeadRot, yBodyRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(Attributes.MAX_HEALTH));
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED));
        attributes.put(Attributes.ATTACK_DAMAGE, new AttributeInstance(Attributes.ATTACK_DAMAGE));
        health = getMaxHealth();
    }

    // --- health ---
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance a = attributes.get(attribute);
        return a == null ? 0 : a.getValue();
    }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    /**
     * Takes the damage off the health and remembers who did it, posting NeoForge's damage events as the game does
     * (LivingIncomingDamageEvent may cancel or change it, LivingDamageEvent.Post follows); at zero health it dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || isRemoved()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (source.getEntity() instanceof LivingEntity by) setLastHurtByMob(by);
        hurtTime = 10;
        setHealth(health - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Dies as the game does: LivingDeathEvent (cancelled: it lives on), then LivingDropsEvent over the drops (its
     * loot, captured; listeners may change them), which land in the level unless cancelled; then it is removed.
     */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        stopSleeping();
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        dropFromLootTable(source, source.getEntity() instanceof net.minecraft.world.entity.player.Player);
        captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()
                && level() instanceof ServerLevel sl)
            for (ItemEntity drop : drops) sl.addFreshEntity(drop);
        remove(RemovalReason.KILLED);
    }

    /** Drops what its loot table gives (spawnAtLocation); the loot of most entities isn't kept here, so none by default. */
    protected void dropFromLootTable(DamageSource source, boolean byPlayer) { }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }
    /** Who gets the credit for its death: whoever hurt it last. */
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    public int getExperienceReward(ServerLevel level, Entity killer) { return 0; }
    public boolean isBaby() { return false; }

    // --- rotation ---
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    /** Line of sight kept plain: another entity of the same level within 128 blocks. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && distanceToSqr(other) < 128 * 128;
    }

    // --- equipment ---
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /** An arm swing is only shown to viewers; nothing is shown here. */
    public void swing(InteractionHand hand, boolean updateSelf) { }

    // --- effects ---
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean removeAllEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    // --- sleep ---
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isSleeping() { return sleepingPos != null; }
    /** Lies down in the bed at pos. */
    public void startSleeping(BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = pos.immutable();
    }
    /** Gets up: onto the free spot (air at feet and head over a floor) nearest the bed's foot, as the game stands it up. */
    public void stopSleeping() {
        BlockPos bed = sleepingPos;
        sleepingPos = null;
        if (bed == null || level() == null) return;
        BlockState state = level().getBlockState(bed);
        BlockPos foot = state.getBlock() instanceof BedBlock ? bed.relative(state.getValue(BedBlock.FACING).getOpposite()) : bed;
        BlockPos best = null;
        for (BlockPos p : BlockPos.betweenClosed(foot.offset(-1, 0, -1), foot.offset(1, 0, 1))) {
            if (level().getBlockState(p).isAir() && level().getBlockState(p.above()).isAir() && !level().getBlockState(p.below()).isAir()
                    && (best == null || p.distSqr(foot) < best.distSqr(foot))) best = p;
        }
        if (best != null) setPos(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
    }

    /** A tick of upkeep: counters and effect durations run down, and with its eyes in a wall it takes the game's in-wall
     *  damage each second (no movement or AI). */
    @Override
    public void tick() {
        super.tick();
        inWallTicks = isInWall() ? inWallTicks + 1 : 0;
        if (inWallTicks > 0 && inWallTicks % 20 == 0) hurt(damageSources().inWall(), 1f);
        if (hurtTime > 0) hurtTime--;
        effects.values().removeIf(e -> !e.tick());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Health", health);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (level() instanceof ServerLevel sl) {
            tag.put("ArmorItems", saveSlots(sl, ARMOR));
            tag.put("HandItems", saveSlots(sl, HANDS));
        }
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
        if (level() instanceof ServerLevel sl) {
            loadSlots(sl, tag.getList("ArmorItems", 10), ARMOR);
            loadSlots(sl, tag.getList("HandItems", 10), HANDS);
        }
        sleepingPos = tag.contains("SleepingX")
                ? new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ")) : null;
    }

    private ListTag saveSlots(ServerLevel level, EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot s : slots) {
            ItemStack st = getItemBySlot(s);
            list.add(st.isEmpty() ? new CompoundTag() : (CompoundTag) st.save(level.registryAccess()));
        }
        return list;
    }

    private void loadSlots(ServerLevel level, ListTag list, EquipmentSlot[] slots) {
        for (int i = 0; i < slots.length && i < list.size(); i++)
            setItemSlot(slots[i], ItemStack.parseOptional(level.registryAccess(), list.getCompound(i)));
    }
}
