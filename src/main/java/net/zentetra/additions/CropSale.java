/*
 * Two item filters for merchant sales. harvestPlantedAsItself keeps supported planted crops but
 * rejects air, emeralds, seeds, profession tools and unprocessed ore. merchantBuys narrows that
 * set further. Both check item identity first and build an ItemStack only for items that pass
 * those checks.
 */
package net.zentetra.additions;

import com.alex.test.village.villagers.farmer.settings.FarmerPlantingResources;
import com.alex.test.village.villagers.tools.ToolSelectionHelper;
import com.alex.test.village.visitors.MerchantCatalog;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.Tags;

/** Which harvested crops can be sold to visiting merchants. */
public final class CropSale {

    /** Whether the item is a supported planted crop that is harvested as itself:
     *  not seeds, not a profession tool and not unprocessed ore. */
    public static boolean harvestPlantedAsItself(Item item) {
        if (item == Items.AIR || item == Items.EMERALD) return false;
        if (!FarmerPlantingResources.isSupported(item)) return false;
        ItemStack s = new ItemStack(item);
        // Seeds are kept for planting.
        if (s.is(ItemTags.VILLAGER_PLANTABLE_SEEDS) || s.is(Tags.Items.SEEDS)) return false;
        // Tools are for working, not for sale.
        if (ToolSelectionHelper.isProfessionTool(s)) return false;
        // Unprocessed ore goes to smelting.
        if (MerchantCatalog.isUnprocessedOre(s)) return false;
        return true;
    }

    /** Whether a merchant buys this item: a crop as above, not one of the common
     *  materials and fuels listed below, not armour, and stackable to an even size. */
    public static boolean merchantBuys(Item item) {
        if (!harvestPlantedAsItself(item)) return false;
        if (item == Items.COBBLESTONE || item == Items.COBBLED_DEEPSLATE
                || item == Items.FLINT || item == Items.DIRT || item == Items.SAND
                || item == Items.GRAVEL || item == Items.CHARCOAL || item == Items.STICK)
            return false;
        if (item instanceof ArmorItem) return false;
        int max = new ItemStack(item).getMaxStackSize();
        // The maximum stack size must be even and at least 2. For example, 64 and 16 pass, while 1
        // and any odd size fail.
        return max >= 2 && max % 2 == 0;
    }

    private CropSale() {}
}
