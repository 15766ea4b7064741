// Stand-in for Minecraft: Raid (only the illager banner the project asks for).
package net.minecraft.world.entity.raid;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Raid {
    /** A white banner named "Ominous Banner" (the pattern layers are not drawn here). */
    public static ItemStack getLeaderBannerInstance(HolderLookup.RegistryLookup<?> patterns) {
        ItemStack banner = new ItemStack(Items.WHITE_BANNER);
        banner.set(DataComponents.ITEM_NAME, Component.literal("Ominous Banner"));
        return banner;
    }
}
