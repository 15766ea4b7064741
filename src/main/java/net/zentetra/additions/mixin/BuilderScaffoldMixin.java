/*
 * Lets BuilderScaffolds take part in build-site work. It supplies a stand spot when the base finds
 * none, and pauses ticking while the builder climbs. It defers placements that would touch
 * nothing, and it can overrule the reach test. Pausing and deferring both return the target's
 * Result.WORKING constant, which is found by reflection and cached in a static field; both do
 * nothing if that lookup fails. All hooks use require = 0 and swallow runtime and linkage errors,
 * so the base behaviour stands whenever the additions code is missing or throws.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.builder.blueprint.Blueprint;
import com.alex.test.village.villagers.builder.project.BuildProjects;
import com.alex.test.village.villagers.builder.project.BuildSite;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.BuilderScaffolds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.alex.test.village.villagers.builder.behavior.BuildSiteWork", remap = false)
abstract class BuilderScaffoldMixin {

    /** Cell to stand and build from, or {@code null} to leave the answer alone. */
    @Inject(method = "standSpot", remap = false, require = 0,
            cancellable = true, at = @At("RETURN"))
    private static void zentetraAdditions$scaffold(Activity.Context ctx, BuildProjects.Project project,
                                                    Blueprint blueprint, BlockPos pos, BlockPos avoid,
                                                    CallbackInfoReturnable<BlockPos> cir) {
        // Only when the base found no stand and there is no position to avoid.
        if (cir.getReturnValue() != null || avoid != null) {
            return;
        }
        try {
            // A null answer keeps the base null, so the caller still sees no stand spot.
            BlockPos spot = BuilderScaffolds.standSpot(ctx, project, pos);
            if (spot != null) {
                cir.setReturnValue(spot);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Reports WORKING without ticking while the builder is busy climbing. */
    @Inject(method = "tick(Lcom/alex/test/village/brain/Activity$Context;)Lcom/alex/test/village/villagers/builder/behavior/BuildSiteWork$Result;",
            remap = false, require = 0, cancellable = true, at = @At("HEAD"))
    private void zentetraAdditions$waitClimbing(Activity.Context ctx,
                                                 CallbackInfoReturnable<Object> cir) {
        try {
            // Cancelling at HEAD skips the whole base tick for as long as busyClimbing holds, so
            // no build step advances mid-climb.
            if (BuilderScaffolds.busyClimbing(ctx.npc())) {
                Object w = zentetraAdditions$working();
                // If WORKING cannot be found, the base tick runs as usual.
                if (w != null) {
                    cir.setReturnValue(w);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Stays null after a failed lookup, so the lookup is tried again on the next call.
     */
    private static Object zentetraAdditions$workingValue;

    /** The Result.WORKING constant, looked up by name and cached; {@code null} if it is missing. */
    private static Object zentetraAdditions$working() {
        if (zentetraAdditions$workingValue == null) {
            try {
                // The raw Class cast lets Enum.valueOf accept a type known only by name at
                // runtime.
                zentetraAdditions$workingValue = Enum.valueOf((Class) Class.forName(
                        "com.alex.test.village.villagers.builder.behavior.BuildSiteWork$Result"),
                        "WORKING");
            } catch (ClassNotFoundException | IllegalArgumentException e) {
                return null;
            }
        }
        return zentetraAdditions$workingValue;
    }

    @Shadow(remap = false)
    private void defer(Activity.Context ctx, BuildProjects.Project project) {
        // Never runs: bound to the target's defer method when the mixin is applied.
        throw new AssertionError();
    }

    /**
     * Defers placing a block that would touch nothing, unless the project has already had idle
     * passes.
     */
    @Inject(method = "begin", remap = false, require = 0, cancellable = true, at = @At("HEAD"))
    private void zentetraAdditions$noFloating(Activity.Context ctx, BuildProjects.Project project,
                                               Blueprint blueprint, BlockPos pos, BlockState wanted,
                                               BuildSite.Need need, long now,
                                               CallbackInfoReturnable<Object> cir) {
        try {
            // Only first-pass placements are checked; once idlePasses is above zero, a block that
            // touches nothing goes ahead as the base would place it.
            if (need != BuildSite.Need.PLACE || project == null || project.idlePasses > 0) {
                return;
            }
            if (BuilderScaffolds.touchesSomething(ctx.level(), pos)) {
                return;
            }
            Object w = zentetraAdditions$working();
            if (w == null) {
                return;
            }
            // The project is deferred only after the WORKING lookup has succeeded, so a deferral
            // always comes with a cancelled begin.
            defer(ctx, project);
            cir.setReturnValue(w);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Lets {@link BuilderScaffolds#inReach} decide reach; {@code null} leaves it to the base. */
    @Inject(method = "inReach", remap = false,
            at = @At("HEAD"), require = 0, cancellable = true)
    private static void zentetraAdditions$climb(Activity.Context ctx, BlockPos pos,
                                                 CallbackInfoReturnable<Boolean> cir) {
        try {
            // A Boolean rather than a boolean, so that null can mean no opinion; true or false
            // both replace the base check.
            Boolean r = BuilderScaffolds.inReach(ctx, pos);
            if (r != null) {
                cir.setReturnValue(r);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
