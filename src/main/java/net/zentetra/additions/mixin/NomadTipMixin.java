/*
 * Hooks one stack construction inside TravelerCamp.settleBeds. The redirect receives the item and
 * count that constructor would have got, asks NomadTipRoll for a tip from this camp's village, and
 * returns the tip in place of that stack.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.visitors.TravelerCamp;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.zentetra.additions.NomadTipRoll;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the second stack TravelerCamp.settleBeds builds with a tip from
 * NomadTipRoll; when no tip is rolled the original food stack is built.
 * require=0: a changed target degrades to the original behaviour.
 */
@Mixin(value = TravelerCamp.class, remap = false)
abstract class NomadTipMixin {

    @Shadow(remap = false) @Final private VillageManager village;

    /**
     * ordinal = 1 picks the second ItemStack(ItemLike, int) construction in settleBeds, counting
     * from zero; the descriptor limits the match to that constructor signature.
     */
    @Redirect(method = "settleBeds",
            at = @At(value = "NEW",
                    target = "(Lnet/minecraft/world/level/ItemLike;I)Lnet/minecraft/world/item/ItemStack;",
                    ordinal = 1),
            remap = false, require = 0)
    private ItemStack zentetraAdditions$nomadTip(ItemLike food, int count) {
        ItemStack tip = NomadTipRoll.roll(village);
        // A null roll means no tip, so the stack is built exactly as the target would have built
        // it.
        return tip != null ? tip : new ItemStack(food, count);
    }
}
