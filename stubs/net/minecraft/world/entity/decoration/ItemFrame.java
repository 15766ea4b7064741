// Stand-in for Minecraft: ItemFrame (plain: the block it hangs on, its facing and the item it holds; a hit knocks the
// item out, as the game's frame drops it, and breaks an empty frame).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private BlockPos pos = BlockPos.ZERO;
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;
    /**
     * Only loaded and saved; nothing here turns the item.
     */
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityType.ITEM_FRAME, level);
        this.pos = pos;
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public BlockPos getPos() { return pos; }
    @Override public Direction getDirection() { return direction; }
    public ItemStack getItem() { return item; }
    /**
     * The update flag is ignored here.
     */
    public void setItem(ItemStack stack, boolean update) { this.item = stack == null ? ItemStack.EMPTY : stack.copyWithCount(1); }

    /** A hit drops the item it holds; an empty frame breaks. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved()) return false;
        // Removed without dropping a frame item, unlike the game's frame.
        if (item.isEmpty()) discard();
        else {
            spawnAtLocation(item);
            item = ItemStack.EMPTY;
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TileX", pos.getX());
        tag.putInt("TileY", pos.getY());
        tag.putInt("TileZ", pos.getZ());
        // Facing is saved as its name, where the game's frame saves a byte.
        tag.putString("Facing", direction.name());
        tag.putInt("ItemRotation", rotation);
        if (!item.isEmpty() && level() instanceof ServerLevel sl) tag.put("Item", item.save(sl.registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ"));
        if (tag.contains("Facing")) direction = Direction.valueOf(tag.getString("Facing"));
        rotation = tag.getInt("ItemRotation");
        if (level() instanceof ServerLevel sl) item = ItemStack.parseOptional(sl.registryAccess(), tag.getCompound("Item"));
    }
}
