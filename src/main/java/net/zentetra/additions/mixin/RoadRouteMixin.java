/*
 * Makes AStarPathfinder, targeted by name, favour road surfaces. stepCost is scaled down by the
 * surface step time of the node being entered. The heuristic h is scaled by the fastest step time
 * so it stays no larger than the cheaper costs. A true lineOfSight between two road nodes holds
 * only if sampled points along the line all land on road nodes. Every hook does nothing while
 * Roads.routesOn is false.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.Roads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes the pathfinder prefer roads: cheaper road steps, a matching heuristic,
 *  and straight shortcuts between road nodes that stay on road. */
@Mixin(targets = "com.alex.test.village.AStarPathfinder", remap = false)
abstract class RoadRouteMixin {

    /**
     * Scale the step cost by the step time of the surface under the target node,
     * when that is faster than normal; never below 1.
     */
    @Inject(method = "stepCost", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$roadStep(NavNode from, NavNode to, int baseCost,
                                                    CallbackInfoReturnable<Integer> cir) {
        try {
            // A missing target node or surface keeps the original cost.
            if (!Roads.routesOn() || to == null || to.surfaceBlock == null) return;
            double t = Roads.stepTime(to.surfaceBlock);
            // Step times of 1 or more are ignored, so a slow surface never costs more than the
            // base.
            if (t >= 1.0) return;
            // E.g. cost 10 at step time 0.6 gives 6, while cost 1 at 0.3 rounds to 0 and is raised
            // to 1.
            cir.setReturnValue(Math.max(1, (int) Math.round(cir.getReturnValueI() * t)));
        } catch (RuntimeException | LinkageError ignored) {
            // A pricing fault keeps the original cost for that step.
        }
    }

    /**
     * Scale the heuristic by the fastest step time, so it does not overestimate
     * now that road steps are cheaper.
     */
    @Inject(method = "h", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$roadGuess(NavNode a, NavNode b, CallbackInfoReturnable<Integer> cir) {
        try {
            if (!Roads.routesOn()) return;
            // Floor, so rounding never lifts the estimate, e.g. 15 × 0.5 = 7.5 gives 7.
            cir.setReturnValue((int) Math.floor(cir.getReturnValueI() * Roads.fastestStepTime()));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Between two road nodes, a line of sight only counts if every sampled point
     * along it lies on a road node of the graph, so shortcuts do not leave the road.
     */
    @Inject(method = "lineOfSight", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$stayOnRoad(NavGraph graph, NavNode a, NavNode b,
                                                      Set<Long> skip, CallbackInfoReturnable<Boolean> cir) {
        try {
            // This only turns a true verdict into false, and never the other way round.
            if (!cir.getReturnValueZ() || !Roads.routesOn() || a == null || b == null || graph == null) return;
            // Unless both endpoints are road, the original verdict stands.
            if (!zentetraAdditions$road(a) || !zentetraAdditions$road(b)) return;
            int dx = b.x - a.x, dz = b.z - a.z;
            // Twice the larger axis distance samples the line every half block, e.g. a (0,0) to b
            // (3,1) gives 6 steps and the points (1,0), (1,0), (2,1), (2,1), (3,1).
            int steps = Math.max(Math.abs(dx), Math.abs(dz)) * 2;
            for (int i = 1; i < steps; i++) {
                int x = (int) Math.round(a.x + (double) dx * i / steps);
                int z = (int) Math.round(a.z + (double) dz * i / steps);
                // Looks up the nearest node within 1 at a's feet height, and it must sit on the
                // exact x and z of the point (height is not compared) and be road.
                NavNode n = graph.nearest(new BlockPos(x, a.feetY, z), 1);
                if (n == null || n.x != x || n.z != z || !zentetraAdditions$road(n)) {
                    cir.setReturnValue(false);
                    return;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Keep the original verdict on a fault.
        }
    }

    @Unique
    private static boolean zentetraAdditions$road(NavNode n) {
        // A node with no surface block counts as off-road.
        return n.surfaceBlock != null && Roads.tier(n.surfaceBlock) != Roads.Tier.NONE;
    }
}
