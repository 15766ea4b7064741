/*
 * After ButcherSword.slot picks a sword slot, a diamond or netherite pick is swapped for the
 * highest-quality other sword when BUTCHER_IRON_CAP is on. The whole inventory array is scanned,
 * and candidates are ranked by ToolSelectionHelper.quality. The tooGood helper is used both to
 * decide whether to search and to exclude candidates.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.butcher.ButcherSword;
import com.alex.test.village.villagers.tools.ToolSelectionHelper;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Iron Sword or lower: when the chosen sword is diamond or netherite, use the
 * best-quality other sword in the inventory that is usable by default instead.
 * If there is none, the original pick stands.
 */
@Mixin(value = ButcherSword.class, remap = false)
abstract class ButcherSwordUseMixin {

    @Inject(method = "slot", at = @At("RETURN"), remap = false, require = 0,
            cancellable = true)
    private static void zentetraAdditions$ironFirst(NpcEntity npc, CallbackInfoReturnable<Integer> cir) {
        try {
            int slot = cir.getReturnValueI();
            // Nothing is done when no slot was chosen, when the cap is off, or when the chosen
            // sword is neither diamond nor netherite.
            if (slot < 0 || !Config.on(Config.BUTCHER_IRON_CAP)
                    || !zentetraAdditions$tooGood(npc.getInventory().getSlot(slot))) {
                return;
            }
            ItemStack[] slots = npc.getInventory().getSlots();
            int best = -1;
            // Starting at Long.MIN_VALUE lets any candidate win the first comparison, whatever its
            // quality.
            long bestQ = Long.MIN_VALUE;
            for (int i = 0; i < slots.length; i++) {
                ItemStack s = slots[i];
                // A candidate must be a non-empty stack in the SWORDS tag, not itself diamond or
                // netherite, and usable by default according to ToolSelectionHelper.
                if (s == null || s.isEmpty() || !s.is(ItemTags.SWORDS)
                        || zentetraAdditions$tooGood(s) || !ToolSelectionHelper.isUsableByDefault(s)) {
                    continue;
                }
                long q = ToolSelectionHelper.quality(s);
                // Strict greater-than keeps the lowest index among equal-quality swords: with
                // quality 5 in slot 2 and quality 5 in slot 7, slot 2 is returned.
                if (q > bestQ) {
                    bestQ = q;
                    best = i;
                }
            }
            // best stays -1 when no candidate passed, and then the diamond or netherite slot
            // remains the result.
            if (best >= 0) {
                cir.setReturnValue(best);
            }
        } catch (RuntimeException | LinkageError ignoredEx) {
            // the original pick stands
        }
    }

    private static boolean zentetraAdditions$tooGood(ItemStack s) {
        return s.is(Items.DIAMOND_SWORD) || s.is(Items.NETHERITE_SWORD);
    }
}
