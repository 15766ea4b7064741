// Stand-in for Minecraft: Player (plain: profile, inventory (saved with the player), abilities, open menu, permission level;
// messages sent to it are kept and printed; asleep in a bed, it gets up at day or when teleported).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    /** The player's own inventory screen, laid out as the game's: 0 result, 1-4 crafting, 5-8 armour, 9-35 main, 36-44 hotbar, 45 off-hand. */
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private int permissionLevel;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0f);
        this.inventoryMenu = new InventorySlots(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public boolean isCreative() { return abilities.instabuild; }
    public Abilities getAbilities() { return abilities; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public Component getDisplayName() { return getName(); }

    /** Every message sent to the player, oldest first. */
    public final List<Component> receivedMessages = new ArrayList<>();

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** Keeps the message and prints it as a line: [to NAME] text (action-bar lines are marked). */
    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
        System.out.println("[to " + gameProfile.getName() + "] " + (overlay ? "(action bar) " : "") + message.getString());
    }

    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    /** Right-clicks the entity with the hand. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) { return entity.interact(this, hand); }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    // --- items in hand follow the inventory ---
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, s);
            case OFFHAND -> inventory.offhand.set(0, s);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), s);
            default -> super.setItemSlot(slot, s);
        }
    }

    /** Throws the stack out at the player's feet as an item entity in its level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
        ItemEntity item = new ItemEntity(sl, getX(), getEyeY() - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        item.setThrower(this);
        sl.addFreshEntity(item);
        System.out.println("[to " + gameProfile.getName() + "] dropped at feet: " + stack.getCount() + " x "
                + stack.getHoverName().getString());
        stack.shrink(stack.getCount());
        return item;
    }

    /** Opens the provider's menu: it becomes the open container menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu; NeoForge's PlayerContainerEvent.Close is posted for it, as NeoForge does. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this));
        }
        containerMenu = inventoryMenu;
    }

    private static final class InventorySlots extends AbstractContainerMenu {
        InventorySlots(Inventory inv) {
            super(null, 0);
            SimpleContainer crafting = new SimpleContainer(5);
            for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 0, 0));
            for (int i = 0; i < 4; i++) addSlot(new Slot(inv, 39 - i, 8, 8 + i * 18));
            for (int i = 9; i < 36; i++) addSlot(new Slot(inv, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
            for (int i = 0; i < 9; i++) addSlot(new Slot(inv, i, 8 + i * 18, 142));
            addSlot(new Slot(inv, 40, 77, 62));
        }

        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
        @Override public boolean stillValid(Player player) { return true; }
    }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    /** Teleported, a player asleep gets up first. */
    @Override
    public void teleportTo(double x, double y, double z) {
        if (isSleeping()) stopSleeping();
        super.teleportTo(x, y, z);
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative,
                              float yRot, float xRot) {
        if (isSleeping()) stopSleeping();
        return super.teleportTo(level, x, y, z, relative, yRot, xRot);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (isSleeping() && level().isDay()) stopSleeping();
    }
}
