/*
 * Hooks the blacksmith's job choice in two ways that share one priority array from
 * SmithPriorities.numbers. A head injection on chooseNext may run a gold or spare smelt ahead of
 * the planned queue and return its status in place of the original dispatch. Two call wraps inside
 * chooseNext turn a zero priority into a skipped smelt. Before the head injection smelts, it
 * clears the job field by reflection. Every hook falls back to the untouched original path when
 * the fixes are off or anything throws.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.reflect.Field;
import java.util.List;

import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;
import net.zentetra.additions.SmithPriorities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Teaches the blacksmith to order its smelting jobs by their priority numbers.
 *
 * At the head of chooseNext, if gold or spare-tool smelting has a lower number
 * than the first entry of the planned queue, that smelting job runs first, in
 * the order given by the gold and smelt priority numbers.
 */
@Mixin(value = BlacksmithActivity.class, remap = false)
abstract class SmithSmeltFirstMixin {

    /**
     * Passed to plan, so the queue previewed here is built from the activity's current smelting
     * credit.
     */
    @Shadow(remap = false) private float smeltCredit;

    /**
     * The shadowed bodies never run, because Mixin binds these calls to the target's own members;
     * the AssertionError only satisfies the compiler.
     */
    @Shadow(remap = false) private static ForgeBuilding findForge(Activity.Context ctx) {
        throw new AssertionError();
    }
    @Shadow(remap = false) private static int carriedRecyclableSlot(Activity.Context ctx) {
        throw new AssertionError();
    }
    @Shadow(remap = false) static List<?> plan(Activity.Context ctx, float credit, ForgeBuilding forge) {
        throw new AssertionError();
    }
    @Shadow(remap = false) private Activity.Status smeltGold(Activity.Context ctx, ForgeBuilding forge) {
        throw new AssertionError();
    }
    @Shadow(remap = false) private Activity.Status smeltSpare(Activity.Context ctx, ForgeBuilding forge) {
        throw new AssertionError();
    }

    /**
     * Reflective handle to the target's job field. It is looked up on the first clear and, being
     * static, is shared by every blacksmith.
     */
    @Unique private static Field zentetraAdditions$job;

    /**
     * With require = 0, a missing chooseNext leaves the game loading, without this reordering.
     */
    @Inject(method = "chooseNext", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$smeltFirst(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        try {
            if (!Config.on(Config.COOK_FIXES_ON)) return;
            ForgeBuilding forge = findForge(ctx);
            // Without a forge there is nothing to smelt at, and a non-negative carried recyclable
            // slot leaves the choice to the original code.
            if (forge == null || carriedRecyclableSlot(ctx) >= 0) return;

            // Index 4 holds the gold priority and index 3 the spare-smelt priority; the
            // zero-priority wraps below use the same indexes.
            int[] n = SmithPriorities.numbers(ctx.npc(), ctx.mgr());
            int gold = n[4];
            int smelt = n[3];
            if (gold == 0 && smelt == 0) return;          // no numbers: leave the usual order alone

            List<?> queue = plan(ctx, smeltCredit, forge);
            if (queue.isEmpty()) return;
            // numberOf maps the head of the queue to its number in n, and a negative result marks
            // it as unnumbered.
            int next = SmithPriorities.numberOf(queue.get(0), n);
            if (next < 0) return;                         // unnumbered work keeps its place

            // Gold leads when it is set and either smelt is off or gold is not higher, so ties
            // favour gold. For example, gold 2 and smelt 5 give true, while gold 0 and smelt 3
            // give false.
            boolean goldFirst = gold > 0 && (smelt == 0 || gold <= smelt);
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 tries the preferred kind and pass 1 the other, because goldThisPass flips
                // between the passes.
                boolean goldThisPass = goldFirst == (pass == 0);
                int num = goldThisPass ? gold : smelt;
                // With next 4, gold 2 and smelt 6, only gold runs; a priority equal to next is
                // skipped as well, so queued work wins ties.
                if (num <= 0 || num >= next) continue;    // off, or outranked by the queued work

                // The job is nulled before the smelt. If the smelt returns null, the next pass or
                // the original dispatch starts with no job set.
                zentetraAdditions$clearJob();
                // A null status means that smelt gave nothing to run, and the loop falls through
                // to the other kind.
                Activity.Status s = goldThisPass ? smeltGold(ctx, forge) : smeltSpare(ctx, forge);
                if (s != null) {
                    FixLog.once("Blacksmith smelts by its priority numbers");
                    // Setting the return value cancels chooseNext, so the planned queue is not
                    // dispatched on this call.
                    cir.setReturnValue(s);
                    return;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // fail open: fall through to the original dispatch.
        }
    }

    /**
     * A priority of zero means "do not do this": while the fixes are on, the
     * wrapped smelting call is skipped and returns null.
     */
    @WrapOperation(
            method = "chooseNext", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/blacksmith/behavior/BlacksmithActivity;"
                            + "smeltGold(Lcom/alex/test/village/brain/Activity$Context;"
                            + "Lcom/alex/test/village/building/ForgeBuilding;)"
                            + "Lcom/alex/test/village/brain/Activity$Status;"))
    private Activity.Status zentetraAdditions$goldOff(BlacksmithActivity self,
            Activity.Context ctx, ForgeBuilding forge,
            Operation<Activity.Status> original) {
        // Index 4 is the gold priority, matching n[4] above. Null is returned in place of a
        // status, as if the smelt had nothing to do.
        if (zentetraAdditions$off(ctx, 4)) return null;
        return original.call(self, ctx, forge);
    }

    @WrapOperation(
            method = "chooseNext", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/blacksmith/behavior/BlacksmithActivity;"
                            + "smeltSpare(Lcom/alex/test/village/brain/Activity$Context;"
                            + "Lcom/alex/test/village/building/ForgeBuilding;)"
                            + "Lcom/alex/test/village/brain/Activity$Status;"))
    private Activity.Status zentetraAdditions$spareOff(BlacksmithActivity self,
            Activity.Context ctx, ForgeBuilding forge,
            Operation<Activity.Status> original) {
        // Index 3 is the spare-smelt priority, matching n[3] above.
        if (zentetraAdditions$off(ctx, 3)) return null;
        return original.call(self, ctx, forge);
    }

    /**
     * True only when the fixes are on and the task's number is exactly zero. A lookup failure
     * reports false, so the original smelt still runs.
     */
    private static boolean zentetraAdditions$off(Activity.Context ctx, int task) {
        try {
            return Config.on(Config.COOK_FIXES_ON)
                    && SmithPriorities.numbers(ctx.npc(), ctx.mgr())[task] == 0;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Forgets the active job through its private field. */
    private void zentetraAdditions$clearJob() {
        try {
            // The field is resolved once, and later calls reuse the cached handle.
            if (zentetraAdditions$job == null) {
                // getDeclaredField finds the private field on the runtime class itself, and
                // setAccessible is needed before set can write it.
                zentetraAdditions$job = getClass().getDeclaredField("job");
                zentetraAdditions$job.setAccessible(true);
            }
            zentetraAdditions$job.set(this, null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // a stale job is wasted effort, not a crash.
        }
    }
}
