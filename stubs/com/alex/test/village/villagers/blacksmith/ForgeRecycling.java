// Stand-in for the host villages mod: ForgeRecycling (stamps items handed back from the forge's recycling).
package com.alex.test.village.villagers.blacksmith;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ForgeRecycling {
    public static final String SINCE = "dv_recycle_since";
    public static final String DAMAGE = "dv_recycle_damage";

    private ForgeRecycling() {}

    /** Records on the stack when it came back and how worn it was. */
    public static void stampReturned(ItemStack stack, long gameTime) {
        if (stack == null || stack.isEmpty()) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putLong(SINCE, gameTime);
        tag.putInt(DAMAGE, stack.getDamageValue());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
