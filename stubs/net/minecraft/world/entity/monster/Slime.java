// Stand-in for Minecraft: Slime (plain: a size that sets its health; a big one that dies splits into smaller ones,
// posting NeoForge's MobSplitEvent as the game does).
package net.minecraft.world.entity.monster;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(1, true);
    }

    public int getSize() { return size; }

    /** The size sets its health (size squared) and the experience it is worth. */
    public void setSize(int size, boolean resetHealth) {
        this.size = size;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(size * size);
        if (resetHealth) setHealth(getMaxHealth());
        xpReward = size;
    }

    /** A fresh slime is of size 1, 2 or 4, as in the game. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        setSize(1 << random.nextInt(3), true);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** A dead slime bigger than 1 splits into 2 to 4 of half its size (MobSplitEvent first), then goes. */
    @Override
    public void remove(RemovalReason reason) {
        if (size > 1 && isDeadOrDying() && !isRemoved() && level() instanceof ServerLevel sl) {
            List<Mob> children = new ArrayList<>();
            for (int i = 2 + random.nextInt(3); i > 0; i--) {
                Slime child = (Slime) getType().create(sl);
                child.setSize(size / 2, true);
                child.moveTo(getX() + random.nextFloat() - 0.5, getY() + 0.5, getZ() + random.nextFloat() - 0.5, random.nextFloat() * 360f, 0f);
                children.add(child);
            }
            NeoForge.EVENT_BUS.post(new MobSplitEvent(children));
            for (Mob child : children) sl.addFreshEntity(child);
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Size", size - 1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setSize(tag.getInt("Size") + 1, false);
        super.readAdditionalSaveData(tag);
    }
}
