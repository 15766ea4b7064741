package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.cook.CookPlanner;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.cook.settings.CookSettings;

import net.minecraft.world.item.Item;
import net.zentetra.additions.CookFuel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes the Cook's coal scarcity verdict and fuel choice through CookFuel. */
@Mixin(value = CookPlanner.class, remap = false)
abstract class CookFuelMixin {

    /** require = 0: if the target changes, this injector is skipped instead of failing. */
    @Inject(method = "coalScarce", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void zentetraAdditions$scarce(CookPlanner.Pantry pantry, CookSettings settings,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // HEAD injection: a non-null answer skips the stock coal check, and null lets it run.
        try {
            Boolean b = CookFuel.coalScarce();
            if (b != null) cir.setReturnValue(b);
        } catch (RuntimeException | LinkageError hookFault) {
            // keep the stock verdict
        }
    }

    /**
     * Works at the return, after the stock method has chosen its fuel.
     */
    @Inject(method = "bestFuel(Lcom/alex/test/village/villagers/cook/CookPlanner$Pantry;"
            + "Lcom/alex/test/village/villagers/cook/settings/CookSettings;"
            + "Lcom/alex/test/village/villagers/cook/behavior/CookActivity$Recipe;)"
            + "Lnet/minecraft/world/item/Item;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$reachable(CookPlanner.Pantry pantry, CookSettings settings,
                                                     CookActivity.Recipe recipe,
                                                     CallbackInfoReturnable<Item> cir) {
        try {
            // The stock choice is passed in, and CookFuel's result always replaces it, null
            // included.
            cir.setReturnValue(CookFuel.bestFuel(cir.getReturnValue(), pantry, settings, recipe));
        } catch (RuntimeException | LinkageError hookFault) {
            // keep the stock fuel
        }
    }
}
