/*
 * Replaces the blacksmith planner's run with one that orders its steps by priority numbers.
 * SmithPriorities supplies an array of numbers, the planner focus picks one of three step lists in
 * ORDER, and TASK maps each step to the number that ranks it. Steps whose number is not above zero
 * are dropped, the rest are sorted lowest first, and each is carried out by calling the planner's
 * own step method. If the feature is off or reading the numbers fails, the game's run is left to
 * work as before.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.blacksmith.ForgeOrderBook;

import java.util.ArrayList;
import java.util.List;

import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;
import net.zentetra.additions.SmithPriorities;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// The blacksmith planner runs its steps sorted by the priority numbers from
// SmithPriorities instead of the game's fixed order.
@Mixin(targets = "com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity$Planner", remap = false)
abstract class SmithPlannerOrderMixin {

    /**
     * The planner's context, used to reach the npc and village manager for SmithPriorities.
     */
    @Shadow(remap = false) @Final private Activity.Context ctx;
    /**
     * Selects the ORDER row; values other than 1 and 2 use row 0.
     */
    @Shadow(remap = false) @Final private int focus;
    /**
     * The planner's job list, returned as run's result once all chosen steps have been called.
     */
    @Shadow(remap = false) @Final private List jobs;

    /**
     * Shadow bodies are not used; the calls bind to the planner's own methods, so these throws
     * never run.
     */
    @Shadow(remap = false) private void playerRows() { throw new AssertionError(); }
    @Shadow(remap = false) private void urgentTools(ForgeOrderBook.ToolKind... kinds) { throw new AssertionError(); }
    @Shadow(remap = false) private void recycling() { throw new AssertionError(); }
    @Shadow(remap = false) private void shears() { throw new AssertionError(); }
    @Shadow(remap = false) private void farmBuckets() { throw new AssertionError(); }
    @Shadow(remap = false) private void milkBuckets() { throw new AssertionError(); }
    @Shadow(remap = false) private void defenderBasics() { throw new AssertionError(); }
    @Shadow(remap = false) private void templateCopy() { throw new AssertionError(); }
    @Shadow(remap = false) private void upgrades(ForgeOrderBook.ToolKind... kinds) { throw new AssertionError(); }
    @Shadow(remap = false) private void armorUpgrades() { throw new AssertionError(); }
    @Shadow(remap = false) private void spares() { throw new AssertionError(); }

    /**
     * Step ids, used both as indexes into TASK and as the cases of the step switch.
     */
    @Unique private static final int URGENT_ALL = 0, RECYCLE = 1, SHEARS = 2, FARM_BUCKETS = 3, SHIELDS = 4,
            TEMPLATE = 5, UPG_PAH = 6, UPG_S = 7, ARMOUR = 8, URGENT_S = 9, URGENT_PAH = 10,
            UPG_PS = 11, UPG_AH = 12, MILK = 13, SPARES = 14;

    // for each step, the index of the priority number it is ranked by
    @Unique private static final int[] TASK = {0, 5, 2, 2, 2, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0};

    // the steps considered for each planner focus (0, 1, 2)
    @Unique private static final int[][] ORDER = {
        { URGENT_ALL, RECYCLE, SHEARS, FARM_BUCKETS, SHIELDS, TEMPLATE, UPG_PS, ARMOUR, UPG_AH, MILK, SPARES },
        { URGENT_ALL, RECYCLE, SHEARS, FARM_BUCKETS, TEMPLATE, UPG_PAH, SHIELDS, UPG_S, ARMOUR, MILK, SPARES },
        { URGENT_S, SHIELDS, TEMPLATE, UPG_S, ARMOUR, URGENT_PAH, RECYCLE, SHEARS, FARM_BUCKETS, UPG_PAH, MILK, SPARES }
    };

    /**
     * Cancels run whenever the numbers are read, so the game's fixed order never runs in that
     * case.
     */
    @Inject(method = "run", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$byPriority(CallbackInfoReturnable<List<?>> cir) {
        // The flag checked is COOK_FIXES_ON; when it is off, nothing is set and the original run
        // goes ahead.
        if (!Config.on(Config.COOK_FIXES_ON)) return;
        int[] n;
        // The array must hold at least six numbers, as TASK reaches index 5 (RECYCLE).
        try { n = SmithPriorities.numbers(ctx.npc(), ctx.mgr()); }
        catch (RuntimeException | LinkageError e) { return; }    // reading the priorities failed - the game as it was
        // For example focus 3 or -1 falls back to row 0.
        int[] order = ORDER[focus == 1 || focus == 2 ? focus : 0];
        // The tool priority, n[0], is also what the urgent and upgrade steps rank by through TASK.
        int tools = n[0];
        List<int[]> steps = new ArrayList<>();
        for (int step : order) {
            // Traced: SHIELDS is 4, TASK[4] is 2, so shields rank by n[2].
            int v = n[TASK[step]];
            // with focus 2, armour and shields never rank behind the tool priority
            if (focus == 2 && v > 0 && tools > 0 && (step == ARMOUR || step == SHIELDS)) v = Math.min(v, tools);
            // A number of 0 or below leaves the step out, so it is never called this run.
            if (v > 0) steps.add(new int[] { step, v });
        }
        // Lower numbers run first; List.sort is stable, so ties keep their ORDER position. With
        // focus 2 and n[0]=3, n[1]=4, n[2]=5, ARMOUR drops to 3 and SHIELDS to 3, so URGENT_S,
        // SHIELDS, TEMPLATE, ARMOUR and the rest at 3 run in row order before anything ranked 5.
        steps.sort((a, b) -> Integer.compare(a[1], b[1]));
        FixLog.once("Blacksmith plans by its priority numbers");
        // Player rows are always planned first, outside the priority order.
        playerRows();
        for (int[] s : steps) zentetraAdditions$step(s[0]);
        // Returning jobs ends run here, skipping the game's own body.
        cir.setReturnValue(jobs);
    }

    @Unique private void zentetraAdditions$step(int step) {
        // Short local names for the tool kinds passed to urgentTools and upgrades.
        var P = ForgeOrderBook.ToolKind.PICKAXE; var A = ForgeOrderBook.ToolKind.AXE; var H = ForgeOrderBook.ToolKind.HOE; var S = ForgeOrderBook.ToolKind.SWORD;
        // Every id from 0 to 14 has a case; any other value does nothing.
        switch (step) {
            case URGENT_ALL: urgentTools(P, A, H, S); break;
            case URGENT_S:   urgentTools(S); break;
            case URGENT_PAH: urgentTools(P, A, H); break;
            case RECYCLE:    recycling(); break;
            case SHEARS:     shears(); break;
            case FARM_BUCKETS: farmBuckets(); break;
            case MILK:       milkBuckets(); break;
            case SHIELDS:    defenderBasics(); break;
            case TEMPLATE:   templateCopy(); break;
            case UPG_PAH:    upgrades(P, A, H); break;
            case UPG_PS:     upgrades(P, S); break;
            case UPG_S:      upgrades(S); break;
            case UPG_AH:     upgrades(A, H); break;
            case ARMOUR:     armorUpgrades(); break;
            case SPARES:     spares(); break;
        }
    }
}
