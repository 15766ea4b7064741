/*
 * Wraps the call in CookActivity.chooseNext that pursues the chosen plan. When that call gives no
 * status for a plan without an order, the wrapper keeps asking CookPlanner.choose for another
 * dish, passing the growing set of tried results so each request excludes them. Each answer is
 * pursued through the same original call. The names of passed-over dishes are gathered along the
 * way and logged afterwards, throttled per villager through a map shared by every CookActivity.
 * Runtime and linkage failures are swallowed.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.cook.CookPlanner;
import com.alex.test.village.villagers.cook.VillageKitchens;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.cook.settings.CookSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.zentetra.additions.JobPriorities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * If the plan {@link CookPlanner#choose} settled on can't be pursued, ask for the next dish instead,
 * skipping the ones already tried, up to six times. At most once every 6000 ticks per villager the
 * diary gains a line saying which dishes were passed over and what it goes for instead.
 */
@Mixin(value = CookActivity.class, remap = false)
abstract class CookNextDishMixin {
    /**
     * Game time of the last diary line for each villager UUID. The map is static, so every cook
     * shares it, and the shown code never removes entries.
     */
    @Unique private static final Map<UUID, Long> zentetraAdditions$said = new HashMap<>();

    @WrapOperation(
            method = "chooseNext",
            remap  = false,
            require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/cook/behavior/CookActivity;pursue(Lcom/alex/test/village/brain/Activity$Context;"
                            + "Lcom/alex/test/village/villagers/cook/VillageKitchens;Lcom/alex/test/village/villagers/cook/CookPlanner$Pantry;"
                            + "Lcom/alex/test/village/villagers/cook/settings/CookSettings;Lcom/alex/test/village/villagers/cook/CookPlanner$Plan;)"
                            + "Lcom/alex/test/village/brain/Activity$Status;")
    )
    private Activity.Status zentetraAdditions$nextDish(CookActivity self, Activity.Context ctx, VillageKitchens kitchen,
            CookPlanner.Pantry pantry, CookSettings settings, CookPlanner.Plan plan,
            Operation<Activity.Status> original) {
        Activity.Status status = original.call(self, ctx, kitchen, pantry, settings, plan);
        // Only a null status from a real plan with no order is retried. Any other result,
        // including a null plan, passes through untouched.
        if (status != null || plan == null || plan.order() != null) return status;
        try {
            // A zero cook priority stops the search here and gives null.
            if (JobPriorities.cook(ctx.npc(), ctx.mgr()) == 0) return null;
            int level = ctx.brain().cookSkillLevel();
            Set<Item> skip = new HashSet<>();
            StringBuilder passed = new StringBuilder();
            CookPlanner.Plan next = plan;
            // Trace: plan A fails, A joins skip and choose returns B. B fails too, joins skip, and
            // choose returns C, whose pursuit gives a status. The loop ends with passed "a, b" and
            // next C. A null next or six tries also end it.
            for (int tries = 0; status == null && next != null && tries < 6; tries++) {
                Item dish = next.recipe().result();
                if (!skip.add(dish)) break;                       // this dish was already tried
                if (passed.length() > 0) passed.append(", ");
                passed.append(BuiltInRegistries.ITEM.getKey(dish).getPath());
                next = CookPlanner.choose(kitchen, pantry, settings, level, skip);
                if (next != null) status = original.call(self, ctx, kitchen, pantry, settings, next);
            }
            long now = ctx.level().getGameTime();
            UUID id = ctx.npc().getUUID();
            Long last = zentetraAdditions$said.get(id);
            // The now < last case covers game time that has moved backwards, so the throttle
            // cannot hold logging back indefinitely.
            if (last == null || now - last >= 6000 || now < last) {
                zentetraAdditions$said.put(id, now);
                // The text says "going for" only when a later dish actually produced a status.
                // Otherwise, including after six failed tries, it says nothing else to cook.
                ctx.brain().diary().log(VillagerDiary.ts(ctx.level())
                        + " COOK couldn't start " + passed + " (an ingredient it can't fetch)"
                        + ((status != null && next != null) ? "; going for "
                                + BuiltInRegistries.ITEM.getKey(next.recipe().result()).getPath() + " instead"
                                : "; nothing else to cook"));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // A failure part way still returns the status of the last successful pursuit.
        return status;
    }
}
