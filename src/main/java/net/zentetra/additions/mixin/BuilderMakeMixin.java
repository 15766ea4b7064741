/*
 * Changes the material-making activity in three places. The ticks for each run go through
 * BuilderSkills.craftTicks. The item and count made are reported to BuilderSkills.made when done
 * is entered. Both planning paths use RecipeBook.get instead of the book without smelting. The
 * shadowed item and made fields are read only at the head of done. Every hook falls back to the
 * base value, or does nothing, if the additions code throws.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.builder.craft.MaterialPlanner;
import com.alex.test.village.villagers.builder.craft.RecipeBook;

import net.minecraft.server.MinecraftServer;
import net.zentetra.additions.BuilderSkills;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Crafting speed, the count of items made, and a recipe book that includes smelting, all routed
 * through {@link BuilderSkills} where it applies.
 */
@Mixin(targets = "com.alex.test.village.villagers.builder.behavior.MakeBuildMaterialsActivity",
        remap = false)
abstract class BuilderMakeMixin {

    /**
     * The target's item name and running count, read by the done hook below.
     */
    @Shadow(remap = false) @Final private String item;
    @Shadow(remap = false) private int made;

    /** Lets the builder's skill adjust the ticks per run. */
    @Redirect(method = "startWork", remap = false, at = @At(value = "INVOKE", remap = false,
            target = "Lcom/alex/test/village/villagers/builder/behavior/MakeBuildMaterialsActivity;ticksPerRun(Lcom/alex/test/village/villagers/builder/craft/MaterialPlanner$Kind;)I"))
    private int zentetraAdditions$craftSpeed(MaterialPlanner.Kind kind, Activity.Context ctx) {
        // The redirect replaces the call, so the base ticks must be worked out here first; they
        // also serve as the fallback below.
        int base = ticksPerRun(kind);                       // the shadow the redirect displaces
        try {
            return BuilderSkills.craftTicks(ctx, base);
        } catch (RuntimeException | LinkageError ignored) {
            return base;
        }
    }

    @Shadow(remap = false)
    static int ticksPerRun(MaterialPlanner.Kind kind) {
        // Never runs: the shadow is bound to the target's static method when the mixin is applied.
        throw new AssertionError();
    }

    /** Reports what was made before the activity ends. */
    @Inject(method = "done", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$done(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // Runs at the head of done, before any of the base logic, with the count as it stands
            // at that point.
            BuilderSkills.made(ctx, item, made);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Plans with the full recipe book, smelting included, instead of the one without smelting. */
    @Redirect(method = {"villagePlan(Lcom/alex/test/village/brain/Activity$Context;Ljava/lang/String;II)Lcom/alex/test/village/villagers/builder/craft/MaterialPlanner$Plan;",
                        "givenPlan"},
            remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/builder/craft/RecipeBook;withoutSmelting(Lnet/minecraft/server/MinecraftServer;)Lcom/alex/test/village/villagers/builder/craft/MaterialPlanner$Book;"))
    private static MaterialPlanner.Book zentetraAdditions$smeltingForAll(MinecraftServer server,
                                                                          Activity.Context ctx) {
        try {
            // Both villagePlan and givenPlan get this book; the context argument is unused but is
            // part of the redirect's signature.
            return RecipeBook.get(server);
        } catch (RuntimeException | LinkageError ignored) {
            return RecipeBook.withoutSmelting(server);   // fall back to base behaviour
        }
    }

}
