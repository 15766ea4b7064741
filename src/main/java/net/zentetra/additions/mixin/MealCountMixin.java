/*
 * Adds each meal a villager finishes to the village census. The count is read from the shadowed
 * activeMeal at the start of finishActiveMeal, before any of that method's own code runs.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;

import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.Census;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EatActivity.class, remap = false)
abstract class MealCountMixin {

    @Shadow(remap = false) private ItemStack activeMeal;

    @Inject(method = "finishActiveMeal", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$countMeal(Activity.Context ctx, CallbackInfo ci) {
        try {
            // Meals that are missing or empty, or eaten without a village manager, are not
            // counted. The whole stack count is passed, so a stack of 3 adds 3.
            if (activeMeal == null || activeMeal.isEmpty() || ctx.mgr() == null) return;
            Census.ate(ctx.mgr(), activeMeal.getCount());
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
