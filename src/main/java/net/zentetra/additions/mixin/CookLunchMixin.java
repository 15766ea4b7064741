/*
 * Redirects the profession-product check inside keptPerSlot so that, with the Cook fixes on, a
 * Cook's own products are reported as not being profession products. Every other NPC gets the
 * stock answer.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;

import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Cook keeps the lunch he packed himself: in keptPerSlot, the Cook's own
 *  products are not treated as profession products. */
@Mixin(value = DepositActivity.class, remap = false)
abstract class CookLunchMixin {

    @Redirect(method = "keptPerSlot", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/supplies/"
                            + "ProfessionSupplyRules;isProfessionProduct("
                            + "Lcom/alex/test/entity/NpcEntity;"
                            + "Lnet/minecraft/world/item/ItemStack;)Z"))
    private static boolean zentetraAdditions$cookLunch(NpcEntity npc, ItemStack stack) {
        // The stock check runs outside the try, so a failure in it is not caught here.
        boolean product = ProfessionSupplyRules.isProfessionProduct(npc, stack);
        try {
            if (!product) return false;
            // Non-Cooks, or a Cook with the fixes off, get the stock true answer.
            if (npc.getProfession() != Profession.COOK
                    || !Config.on(Config.COOK_FIXES_ON)) return true;
            FixLog.once("Cook keeps its packed lunch");
            // Only a Cook's product that the stock check flagged reaches this line, and the answer
            // is flipped to false.
            return false;
        } catch (RuntimeException | LinkageError hookFault) {
            return product;     // fall back to the stock answer
        }
    }
}
