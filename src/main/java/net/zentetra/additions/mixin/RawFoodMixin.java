/*
 * Changes how EatActivity picks a meal, at two points. In reserveMeals, the preference score of
 * raw, raw-meat and spoiled stacks is pushed down by 1000. In findFoodSlot, the result is first
 * cleared to -1 when RawFoodLast.fetchFirst says to fetch food. A spoiled pick is then swapped for
 * the next usable non-spoiled slot after it, which zentetraAdditions$notSpoiled finds. The
 * scoring change and the fetch-first step need both the RawFoodLast rule and the RAW_LAST hook
 * group, while the spoiled swap only checks spoiledIsFood.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;
import com.alex.test.village.stats.DietMemory;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.FoodHooks;
import net.zentetra.additions.FoodRules;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raw and spoiled food goes last in EatActivity's choice of meal.
 *
 * <p>Two changes:
 * <ul>
 *   <li>{@code reserveMeals} - raw and spoiled food sink to the bottom of the
 *   preference score.</li>
 *   <li>{@code findFoodSlot} - the pick is dropped when food should be fetched
 *   first, and a spoiled pick gives way to the next edible, non-spoiled slot
 *   unless spoiled food counts as food.</li>
 * </ul>
 */
@Mixin(value = EatActivity.class, remap = false)
abstract class RawFoodMixin {

    // ---------------------------------------------------------------- scoring

    /**
     * Sink raw, raw meat and spoiled food to the bottom of the eat score, so
     * any other meal wins the pick. Only the wrapped result is adjusted.
     */
    @WrapOperation(method = "reserveMeals", remap = false, require = 0,
            at = @At(value = "INVOKE",
                     target = "Lcom/alex/test/village/stats/FoodCatalog;preference("
                            + "Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/food/FoodProperties;"
                            + "Lcom/alex/test/village/stats/DietMemory;)F",
                     remap = false))
    private float zentetraAdditions$rawLast(
            ItemStack s, FoodProperties p, DietMemory diet,
            Operation<Float> op) {
        // The original score is always computed and returned, and this hook can only lower it.
        float v = op.call(s, p, diet);
        try {
            // Both the rule toggle and the hook group must pass, or the score is returned as is.
            if (!RawFoodLast.on() || !FoodHooks.ok(FoodHooks.Group.RAW_LAST)) return v;

            // The tier is read from both the stack and its food properties, e.g. a raw stack
            // scoring 3.5 becomes -996.5 and loses to any meal scoring above -1000.
            FoodCatalog.Tier t = FoodCatalog.tier(s, p);
            if (t == FoodCatalog.Tier.RAW
                    || t == FoodCatalog.Tier.RAW_MEAT
                    || t == FoodCatalog.Tier.SPOILED) {
                // A large shift so anything else outranks it.
                v -= 1000f;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A scoring fault never stops someone eating: leave the score untouched.
        }
        return v;
    }

    // --------------------------------------------------------------- the eat

    /** First slot from {@code from} on holding usable, non-spoiled food beyond
     *  what is set aside, or -1. */
    @Unique
    private static int zentetraAdditions$notSpoiled(Activity.Context ctx, int from) {
        // aside[i] is the count held back in slot i, and slots past the array's end have nothing
        // held back.
        InventoryManager inv = ctx.npc().getInventory();
        int[] aside = FoodRules.setAsidePublic(ctx);
        net.minecraft.world.item.ItemStack[] slots = inv.getSlots();
        // Math.max guards a negative start, and the scan never wraps, so slots before from are
        // never considered.
        for (int i = Math.max(0, from); i < slots.length; i++) {
            net.minecraft.world.item.ItemStack s = slots[i];
            // A slot must hold more than its set-aside count, e.g. 3 held back of 3 is skipped,
            // while 4 of them leaves one to eat.
            if (s == null || s.isEmpty() || s.getCount() <= (i < aside.length ? aside[i] : 0)) continue;
            if (!inv.mayUse(s)) continue;
            // Food value is judged for this NPC, and null means the stack is not food for it.
            net.minecraft.world.food.FoodProperties p = VillageItemOwnership.villagerFood(s, ctx.npc());
            if (p == null) continue;
            if (com.alex.test.village.stats.FoodCatalog.tier(s, p)
                    != com.alex.test.village.stats.FoodCatalog.Tier.SPOILED) return i;
        }
        // -1 is the same "no slot" value findFoodSlot uses.
        return -1;
    }

    /**
     * Two adjustments to the chosen slot:
     *
     * <ul>
     *   <li>when food should be fetched first, no slot is picked.</li>
     *   <li>a spoiled pick is replaced by the next non-spoiled food slot, unless
     *   spoiled food counts as food.</li>
     * </ul>
     *
     * A negative result means no slot.
     */
    @Inject(method = "findFoodSlot", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void zentetraAdditions$fetchFirst(Activity.Context ctx, CallbackInfoReturnable<Integer> cir) {
        try {
            // Only a real pick is dropped, and fetchFirst is asked last, so it runs only when the
            // other checks pass.
            if (cir.getReturnValueI() >= 0 && FoodHooks.ok(FoodHooks.Group.RAW_LAST)
                    && RawFoodLast.fetchFirst(ctx)) {
                cir.setReturnValue(-1);
                // Returning here skips the spoiled check, since there is no pick left to swap.
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A fault here keeps the current behaviour.
        }

        // A separate try means a fault in the fetch step still lets the spoiled check run.
        try {
            int slot = cir.getReturnValueI();
            if (slot < 0) return;
            net.minecraft.world.item.ItemStack s = ctx.npc().getInventory().getSlot(slot);
            // Reads the plain FOOD component of the pick, unlike zentetraAdditions$notSpoiled,
            // which asks VillageItemOwnership.
            net.minecraft.world.food.FoodProperties p = s == null || s.isEmpty() ? null
                    : s.get(net.minecraft.core.component.DataComponents.FOOD);
            // A pick that has no food component or is not spoiled is kept.
            if (p == null || com.alex.test.village.stats.FoodCatalog.tier(s, p)
                    != com.alex.test.village.stats.FoodCatalog.Tier.SPOILED) return;
            if (RawFoodLast.spoiledIsFood(ctx)) return;            // spoiled food counts as a meal
            // Scans from the slot after the pick, e.g. a spoiled pick in slot 2 with cooked food
            // in slot 5 becomes 5. With nothing found the result is -1, so no meal is taken.
            cir.setReturnValue(zentetraAdditions$notSpoiled(ctx, slot + 1));
        } catch (RuntimeException | LinkageError ignored) {
            // Keep the original pick on a fault.
        }
    }
}
