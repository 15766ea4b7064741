// Stand-in for Minecraft: BannerBlockEntity (plain: a banner's name and pattern data, taken from a banner item).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private Component name;

    public BannerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    /** Takes the item's custom or item name for the banner. */
    public void applyComponentsFromItemStack(ItemStack stack) {
        Component n = stack.get(DataComponents.CUSTOM_NAME);
        name = n != null ? n : stack.get(DataComponents.ITEM_NAME);
        setChanged();
    }
}
