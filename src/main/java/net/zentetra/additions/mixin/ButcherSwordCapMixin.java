/*
 * With BUTCHER_IRON_CAP on, the set returned by allowedTools in ButcherSword$1 is replaced by a
 * copy without diamond and netherite swords.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * "Iron Sword or lower only": with {@code BUTCHER_IRON_CAP} on, diamond and
 * netherite swords are removed from the butcher's allowed tools.
 *
 * <p>The returned set is copied before removing, so the original is left untouched.</p>
 */
@Mixin(targets = "com.alex.test.village.villagers.butcher.ButcherSword$1", remap = false)
abstract class ButcherSwordCapMixin {

    /**
     * This runs at every return of allowedTools, and require = 0 lets loading continue if no such
     * method is matched.
     */
    @Inject(method = "allowedTools", at = @At("RETURN"), remap = false, require = 0,
            cancellable = true)
    private void zentetraAdditions$ironCap(Activity.Context ctx,
                                            CallbackInfoReturnable<Set<Item>> cir) {
        try {
            // A null result is passed through, since copying it would throw.
            if (!Config.on(Config.BUTCHER_IRON_CAP) || cir.getReturnValue() == null) {
                return;
            }
            // A HashSet copy can be modified even when the returned set is immutable.
            Set<Item> capped = new HashSet<>(cir.getReturnValue());
            capped.remove(Items.DIAMOND_SWORD);
            capped.remove(Items.NETHERITE_SWORD);
            cir.setReturnValue(capped);
        } catch (RuntimeException | LinkageError ignoredEx) {
            // no cap: the original allowed tools stand
        }
    }
}
