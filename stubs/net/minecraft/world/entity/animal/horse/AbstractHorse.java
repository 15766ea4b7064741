// Stand-in for Minecraft: AbstractHorse (plain: tamed, saddled and chest flags, its owner and inventory, which a player's
// sneaking right-click on a tamed one opens).
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements Saddleable, OwnableEntity {
    protected SimpleContainer inventory;
    private boolean tamed, saddled, chest;
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        createInventory();
    }

    /** Two slots (saddle, armour), plus fifteen when it carries a chest. */
    protected int getInventorySize() { return chest ? 17 : 2; }

    protected void createInventory() {
        SimpleContainer old = inventory;
        inventory = new SimpleContainer(getInventorySize());
        if (old != null)
            for (int i = 0; i < Math.min(old.getContainerSize(), inventory.getContainerSize()); i++)
                inventory.setItem(i, old.getItem(i));
    }

    public void setTamed(boolean tamed) { this.tamed = tamed; }
    @Override public boolean isSaddled() { return saddled; }
    public void setChest(boolean chest) { this.chest = chest; }
    @Override public UUID getOwnerUUID() { return owner; }

    /** A sneaking right-click on a tamed grown one that nobody rides opens its inventory, as the game's chested animals do. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!tamed || isBaby() || !getPassengers().isEmpty() || !player.isSecondaryUseActive()) return super.mobInteract(player, hand);
        player.openHorseInventory(this, inventory);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", tamed);
        tag.putBoolean("Saddle", saddled);
        tag.putBoolean("ChestedHorse", chest);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
        saddled = tag.getBoolean("Saddle");
        chest = tag.getBoolean("ChestedHorse");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        createInventory();
    }
}
