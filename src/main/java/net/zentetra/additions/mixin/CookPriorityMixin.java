/*
 * Wraps the two planner calls in CookActivity.chooseNext so that JobPriorities decides between
 * cooking and charcoal. The first wrapper replaces the dish choice: it may return a charcoal plan
 * instead, or null when cooking is at zero. The second makes chooseNext's own charcoal call return
 * null whenever charcoal priority is zero. Both read chooseNext's Activity.Context argument
 * through @Local.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.KitchenStations;
import com.alex.test.village.villagers.cook.CookPlanner;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.cook.settings.CookSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.zentetra.additions.JobPriorities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = CookActivity.class, remap = false)
abstract class CookPriorityMixin {

    @WrapOperation(
            method = "chooseNext",
            remap  = false,
            require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/cook/CookPlanner;choose(Lcom/alex/test/village/building/KitchenStations;"
                            + "Lcom/alex/test/village/villagers/cook/CookPlanner$Pantry;"
                            + "Lcom/alex/test/village/villagers/cook/settings/CookSettings;I)"
                            + "Lcom/alex/test/village/villagers/cook/CookPlanner$Plan;")
    )
    private CookPlanner.Plan zentetraAdditions$cookOrCharcoal(KitchenStations stations,
            CookPlanner.Pantry pantry, CookSettings settings, int skillLevel,
            Operation<CookPlanner.Plan> original,
            @Local(argsOnly = true) Activity.Context ctx) {
        // Fallbacks used if a priority lookup throws. Cooking (2) ranks ahead of charcoal (3), so
        // the original dish choice runs unchanged.
        int cook = 2, charcoal = 3;
        try {
            cook = JobPriorities.cook(ctx.npc(), ctx.mgr());
            charcoal = JobPriorities.charcoal(ctx.npc(), ctx.mgr());
        } catch (RuntimeException | LinkageError ignored) {
        }

        // A lower nonzero number wins and zero means off. Cook 3 with charcoal 1 tries charcoal
        // first. Cook 0 with charcoal 2 tries only charcoal. Cook 2 with charcoal 0 skips
        // charcoal. A tie goes to cooking.
        if (charcoal > 0 && (cook == 0 || charcoal < cook)) {
            CookPlanner.Plan coal = CookPlanner.charcoal(stations, pantry, settings);
            // With no charcoal plan, control falls through to the dish choice unless cooking is at
            // zero.
            if (coal != null) return coal;
        }
        if (cook == 0) return null;

        return original.call(stations, pantry, settings, skillLevel);
    }

    @WrapOperation(
            method = "chooseNext",
            remap  = false,
            require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/cook/CookPlanner;charcoal(Lcom/alex/test/village/building/KitchenStations;"
                            + "Lcom/alex/test/village/villagers/cook/CookPlanner$Pantry;"
                            + "Lcom/alex/test/village/villagers/cook/settings/CookSettings;)"
                            + "Lcom/alex/test/village/villagers/cook/CookPlanner$Plan;")
    )
    private CookPlanner.Plan zentetraAdditions$noCharcoal(KitchenStations stations,
            CookPlanner.Pantry pantry, CookSettings settings,
            Operation<CookPlanner.Plan> original,
            @Local(argsOnly = true) Activity.Context ctx) {
        try {
            // A failed lookup leaves the call as it was.
            if (JobPriorities.charcoal(ctx.npc(), ctx.mgr()) == 0) return null;
        } catch (RuntimeException | LinkageError ignored) {
        }

        return original.call(stations, pantry, settings);
    }
}
