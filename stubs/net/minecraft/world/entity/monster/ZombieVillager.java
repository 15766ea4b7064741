// Stand-in for Minecraft: ZombieVillager (plain: who started its cure and the time left; a golden apple cures a weakened
// one, and when the time has run down it becomes a villager, posting NeoForge's LivingConversionEvent.Post as the game does).
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

public class ZombieVillager extends Zombie {
    private UUID conversionStarter;
    private int villagerConversionTime = -1;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() { return villagerConversionTime > -1; }

    /** A golden apple fed to it while it is weakened starts its cure: 3600 to 6000 ticks. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.GOLDEN_APPLE)) return super.mobInteract(player, hand);
        if (!hasEffect(MobEffects.WEAKNESS)) return InteractionResult.CONSUME;
        if (!player.isCreative()) stack.shrink(1);
        conversionStarter = player.getUUID();
        villagerConversionTime = random.nextInt(2401) + 3600;
        removeEffect(MobEffects.WEAKNESS);
        return InteractionResult.SUCCESS;
    }

    /** While curing, the time runs down; at zero it becomes a villager in its place. */
    @Override
    public void tick() {
        if (isAlive() && isConverting() && --villagerConversionTime <= 0 && level() instanceof ServerLevel sl) finishConversion(sl);
        super.tick();
    }

    private void finishConversion(ServerLevel level) {
        Villager villager = EntityType.VILLAGER.create(level);
        villager.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        if (hasCustomName()) villager.setCustomName(getCustomName());
        level.addFreshEntity(villager);
        discard();
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(this, villager));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ConversionTime", isConverting() ? villagerConversionTime : -1);
        if (conversionStarter != null) tag.putUUID("ConversionPlayer", conversionStarter);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        villagerConversionTime = tag.contains("ConversionTime") ? tag.getInt("ConversionTime") : -1;
        conversionStarter = tag.hasUUID("ConversionPlayer") ? tag.getUUID("ConversionPlayer") : null;
    }
}
