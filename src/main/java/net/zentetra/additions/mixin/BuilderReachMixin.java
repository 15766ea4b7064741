/*
 * Raises two limits in the build-site stand-spot logic using Config.BUILDER_REACH: the squared
 * distance tested inside the standSpot lambda, and the horizontal and vertical radii passed to
 * NavGraph.nearestRoutable. Both hooks only ever raise the base value, and both keep it if the
 * config cannot be read. With require = 0 the mixin still applies if a target is absent.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Widens how far a builder may stand from the block it works on, and how far the search for a
 * stand spot reaches, by the configured builder reach.
 */
@Mixin(targets = "com.alex.test.village.villagers.builder.behavior.BuildSiteWork", remap = false)
abstract class BuilderReachMixin {

    /** Squared, matching the comparison it replaces. Never tightens below the base 25. */
    @ModifyConstant(method = "lambda$standSpot$2",
            constant = @Constant(doubleValue = 25.0), remap = false, require = 0)
    private static double zentetraAdditions$reach(double original) {
        try {
            int r = Config.BUILDER_REACH.get();
            // Example: a reach of 7 gives 49, which replaces 25; a reach of 4 gives 16, so 25
            // stays.
            return Math.max(original, (double) r * r);
        } catch (RuntimeException | LinkageError ignored) {
            return original;
        }
    }

    /** Horizontal search radius of the stand spot lookup. */
    @ModifyArg(method = "standSpot",
            at = @At(value = "INVOKE",
                    target = "Lcom/alex/test/village/NavGraph;nearestRoutable(Lnet/minecraft/core/BlockPos;IILjava/util/function/Predicate;)Lcom/alex/test/village/NavNode;"),
            index = 1, remap = false, require = 0)
    private static int zentetraAdditions$searchAcross(int original) {
        // Both radii share one rule, so they grow together.
        return searched(original);
    }

    /** Vertical search radius of the stand spot lookup. */
    @ModifyArg(method = "standSpot",
            at = @At(value = "INVOKE",
                    target = "Lcom/alex/test/village/NavGraph;nearestRoutable(Lnet/minecraft/core/BlockPos;IILjava/util/function/Predicate;)Lcom/alex/test/village/NavNode;"),
            index = 2, remap = false, require = 0)
    private static int zentetraAdditions$searchUpDown(int original) {
        return searched(original);
    }

    /** The configured reach, at most 16, never below the original radius. */
    private static int searched(int original) {
        try {
            // The reach is capped at 16 before the comparison. For example, reach 20 with base 3
            // gives 16, and reach 2 with base 3 keeps 3.
            return Math.max(original, Math.min(16, Config.BUILDER_REACH.get()));
        } catch (RuntimeException | LinkageError ignored) {
            return original;
        }
    }
}
