/*
 * Routes builder work in BuildSiteWork through BuilderSkills. The block time in begin, the batch
 * in fetch and the squared reach in inReach go to skill methods. A placement may take no item,
 * cleared drops are salvaged first, and walking and finishing are reported. Each hook catches
 * runtime and linkage errors and keeps the base value or call, so a failure never blocks the base
 * work. The walking and walked calls bracket each sub-activity tick.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.ItemLossLog;
import com.alex.test.village.villagers.builder.project.BuildProjects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.BuilderSkills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The builder skill wiring: block time, carried batch and reach through constants, and the item
 * take, salvage, walking and finish hooks through {@link BuilderSkills}.
 */
@Mixin(targets = "com.alex.test.village.villagers.builder.behavior.BuildSiteWork", remap = false)
abstract class BuilderSkillsMixin {

    @Shadow(remap = false)
    private static void take(Activity.Context ctx, Item item, int n) {
        // Never runs: bound to the target's static take, which is called below when a placement is
        // not free.
        throw new AssertionError();
    }

    /**
     * Every literal 20 in begin goes through blockTicks, together with the project.
     */
    @ModifyConstant(method = "begin", constant = @Constant(intValue = 20), remap = false)
    private int zentetraAdditions$blockTime(int v, Activity.Context ctx, BuildProjects.Project project) {
        try {
            return BuilderSkills.blockTicks(ctx, project, v);
        } catch (RuntimeException | LinkageError ignored) {
            return v;
        }
    }

    /**
     * Every literal 64 in fetch is passed to batch as the carried amount.
     */
    @ModifyConstant(method = "fetch", constant = @Constant(intValue = 64), remap = false)
    private int zentetraAdditions$carried(int v, Activity.Context ctx) {
        try {
            return BuilderSkills.batch(ctx, v);
        } catch (RuntimeException | LinkageError ignored) {
            return v;
        }
    }

    /** The squared distance at which a block may be placed, base 25 (5 blocks). */
    @ModifyConstant(method = "inReach", constant = @Constant(doubleValue = 25.0), remap = false)
    private static double zentetraAdditions$reach(double v, Activity.Context ctx) {
        try {
            // The result replaces 25 in a squared-distance test, so a reach of 6 blocks must come
            // back as 36.
            return BuilderSkills.reachSq(ctx, v);
        } catch (RuntimeException | LinkageError ignored) {
            return v;
        }
    }

    /** A thrifty placement takes no item. */
    @Redirect(method = "place", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/builder/behavior/BuildSiteWork;take(Lcom/alex/test/village/brain/Activity$Context;Lnet/minecraft/world/item/Item;I)V"))
    private void zentetraAdditions$thrifty(Activity.Context ctx, Item item, int n) {
        // Starts false so that a failing thrifty check still takes the item.
        boolean free = false;
        try {
            free = BuilderSkills.thrifty(ctx, item);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (!free) {
            take(ctx, item, n);
        }
    }

    /** Only what salvage leaves over is dropped. */
    @Redirect(method = "clear", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/brain/ItemLossLog;pop(Lcom/alex/test/village/brain/Activity$Context;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V"))
    private void zentetraAdditions$salvager(Activity.Context ctx, BlockPos pos, ItemStack stack, String why) {
        // Starts as the whole stack so that a failing salvage drops everything, as the base would.
        ItemStack left = stack;
        try {
            left = BuilderSkills.salvage(ctx, stack);
        } catch (RuntimeException | LinkageError ignored) {
        }
        // An empty remainder means salvage kept it all, and nothing is logged or dropped.
        if (!left.isEmpty()) {
            ItemLossLog.pop(ctx, pos, left, why);
        }
    }

    /** Wrapped around the sub-activity tick; walked() runs in finally so a throw cannot skip it. */
    @Redirect(method = "tickSub", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/brain/Activity;tickOuter(Lcom/alex/test/village/brain/Activity$Context;)Lcom/alex/test/village/brain/Activity$Status;"))
    private Activity.Status zentetraAdditions$footwork(Activity sub, Activity.Context ctx) {
        try {
            // A failing walking() is swallowed and the sub tick still runs; walked() is not
            // guarded, so a throw from it reaches the caller.
            BuilderSkills.walking(ctx);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            return sub.tickOuter(ctx);
        } finally {
            BuilderSkills.walked();
        }
    }

    /**
     * Runs at the head of finish, before any of the base finish logic.
     */
    @Inject(method = "finish", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$finished(Activity.Context ctx, BuildProjects.Project project, int placed, CallbackInfoReturnable<Object> cir) {
        try {
            BuilderSkills.finished(ctx, project);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
