// Stand-in for the host villages mod: ProfessionSupplyRules (the tools each job needs and the goods it makes).
package com.alex.test.village.villagers.supplies;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.archer.behavior.GetBowActivity;
import com.alex.test.village.villagers.butcher.ButcherSword;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import java.util.List;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.Tags;

public final class ProfessionSupplyRules {
    private static final ProfessionToolRequirement HOE = new ProfessionToolRequirement(ItemTags.HOES, true, "get_hoe");
    private static final ProfessionToolRequirement AXE = new ProfessionToolRequirement(ItemTags.AXES, true, "get_axe");
    private static final ProfessionToolRequirement SWORD = new ProfessionToolRequirement(ItemTags.SWORDS, false, "get_sword");
    private static final ProfessionToolRequirement SHEARS = new ProfessionToolRequirement(Tags.Items.TOOLS_SHEAR, false, "get_shears");

    private ProfessionSupplyRules() {}

    public static List<ProfessionToolRequirement> toolRequirements(Profession job) {
        if (job == null) return List.of();
        return switch (job) {
            case FARMER -> List.of(HOE);
            case LUMBERJACK -> List.of(AXE);
            case GUARD, CAPTAIN -> List.of(SWORD);
            case ARCHER -> List.of(GetBowActivity.REQUIREMENT);
            case BUTCHER -> List.of(ButcherSword.REQUIREMENT);
            case RANCHER -> List.of(SHEARS);
            default -> List.of();
        };
    }

    /** Goods a villager's own job makes (a cook's bread, an archer's arrows, a miner's torches and yield, a smith's forge
     *  goods and gear, a builder's torches, a lumberjack's wood, a tradesman's emeralds). */
    public static boolean isProfessionProduct(NpcEntity npc, ItemStack stack) {
        if (npc == null || stack == null || stack.isEmpty()) return false;
        Profession p = npc.getProfession();
        if (p == Profession.BLACKSMITH && (StockReserves.isForgeItem(stack.getItem()) || stack.isDamageableItem())) return true;
        if (p == Profession.BUILDER && stack.is(Items.TORCH)) return true;
        if (p == Profession.TRADESMAN && stack.is(Items.EMERALD)) return true;
        return (p == Profession.COOK && stack.is(Items.BREAD)) || (p == Profession.ARCHER && stack.is(Items.ARROW))
                || (p == Profession.MINER && (stack.is(Items.TORCH) || MinerActivity.isYield(stack)))
                || (p == Profession.LUMBERJACK && (stack.is(ItemTags.LOGS) || stack.is(Items.STICK)
                        || stack.is(Items.APPLE) || stack.is(Items.CHARCOAL)));
    }
}
