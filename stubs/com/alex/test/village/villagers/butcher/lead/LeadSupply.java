// Stand-in for the host villages mod: LeadSupply (leads that villagers use for animals).
package com.alex.test.village.villagers.butcher.lead;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LeadSupply {
    public static final TagKey<Item> VILLAGER_LEADS =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("zentetra", "villager_leads"));

    private LeadSupply() {}

    public static boolean usesLead(Profession profession) {
        return profession == Profession.BUTCHER || profession == Profession.RANCHER;
    }

    public static boolean hasLead(NpcEntity npc) {
        for (ItemStack s : npc.getInventory().getSlots())
            if (s != null && !s.isEmpty() && (s.is(Items.LEAD) || s.is(VILLAGER_LEADS))) return true;
        return false;
    }
}
