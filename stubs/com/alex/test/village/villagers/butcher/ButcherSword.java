// Stand-in for the host villages mod: ButcherSword (the butcher's sword rule; REQUIREMENT is anonymous class $1).
package com.alex.test.village.villagers.butcher;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import com.alex.test.village.villagers.tools.ToolSelectionHelper;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ButcherSword {
    /** Any sword; the butcher works without one but prefers it (ButcherSword$1). */
    public static final ProfessionToolRequirement REQUIREMENT =
            new ProfessionToolRequirement(ItemTags.SWORDS, false, "get_butcher_sword") {
                /** The swords a butcher may use: the game's swords. */
                @Override public Set<Item> allowedTools(Activity.Context ctx) {
                    Set<Item> out = new HashSet<>();
                    for (Holder<Item> sword : BuiltInRegistries.ITEM.getTagOrEmpty(ItemTags.SWORDS)) out.add(sword.value());
                    return out;
                }
            };

    private ButcherSword() {}

    /** The inventory slot of the best sword the butcher carries, or -1. */
    public static int slot(NpcEntity npc) {
        ItemStack[] slots = npc.getInventory().getSlots();
        int best = -1;
        long bestQ = Long.MIN_VALUE;
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (s == null || s.isEmpty() || !s.is(ItemTags.SWORDS)) continue;
            long q = ToolSelectionHelper.quality(s);
            if (q > bestQ) { bestQ = q; best = i; }
        }
        return best;
    }
}
