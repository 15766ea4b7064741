/*
 * Adds skill effects to farmer planting and harvesting. A successful plant triggers green thumb.
 * Each harvest reads the block state at HEAD and passes it to SkillAbilities at RETURN, because
 * the block has changed by then. A successful crop harvest can also harvest one neighbour that
 * SkillAbilities picks for wide rows. Each captured state is held in a field of its own and
 * cleared when its RETURN hook reads it.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.SkillAbilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** feature-group: farmSkills - skill effects after planting and harvesting. */
@Mixin(value = com.alex.test.village.villagers.farmer.behavior.FarmerActivity.class,
        remap = false)
abstract class FarmerSkillsMixin {

    /** block states captured at HEAD, read again at RETURN. */
    @Unique private BlockState zentetraAdditions$harvested;
    /**
     * Kept apart from the harvested field because the wide-rows hook harvests a neighbour while
     * this state is still in use.
     */
    @Unique private BlockState zentetraAdditions$crop;

    /** a successful planting may trigger green thumb. */
    @Inject(method = "plant", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$greenThumb(Activity.Context ctx, BlockPos pos, net.minecraft.world.item.Item item,
                                               CallbackInfoReturnable<Boolean> cir) {
        try {
            // Green thumb fires only when plant returned true.
            if (cir.getReturnValueZ()) SkillAbilities.greenThumb(ctx, pos);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * The descriptor picks the overload with a tool argument, not the two-argument harvestBlock
     * shadowed below.
     */
    @Inject(method = "harvestBlock(Lcom/alex/test/village/brain/Activity$Context;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$beforeHarvest(Activity.Context ctx, BlockPos pos, net.minecraft.world.item.ItemStack tool, CallbackInfoReturnable<Boolean> cir) {
        // Read before the block is broken; a failed read stores null so the RETURN hook gets no
        // stale state.
        try { zentetraAdditions$harvested = ctx.level().getBlockState(pos); }
        catch (RuntimeException ignored) { zentetraAdditions$harvested = null; }
    }

    @Inject(method = "harvestBlock(Lcom/alex/test/village/brain/Activity$Context;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)Z", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$afterHarvest(Activity.Context ctx, BlockPos pos, net.minecraft.world.item.ItemStack tool, CallbackInfoReturnable<Boolean> cir) {
        // The field is read and cleared first, outside the try, so a later harvest can never see
        // this state.
        BlockState was = zentetraAdditions$harvested;
        zentetraAdditions$harvested = null;
        try {
            // afterHarvest gets the state from before the harvest, and only after a successful
            // one.
            if (cir.getReturnValueZ()) SkillAbilities.afterHarvest(ctx, was);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    // The crop is read before the harvest so wide rows can pick a matching neighbour afterwards.
    @Inject(method = "harvestCrop", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$beforeCrop(Activity.Context ctx, com.alex.test.village.villagers.farmer.FarmerManager.Job job, CallbackInfoReturnable<Boolean> cir) {
        // The target position comes from the job, so the crop is read before it is harvested.
        try { zentetraAdditions$crop = ctx.level().getBlockState(job.target()); }
        catch (RuntimeException | LinkageError ignored) { zentetraAdditions$crop = null; }
    }

    @Inject(method = "harvestCrop", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$wideRows(Activity.Context ctx, com.alex.test.village.villagers.farmer.FarmerManager.Job job, CallbackInfoReturnable<Boolean> cir) {
        BlockState was = zentetraAdditions$crop;
        zentetraAdditions$crop = null; // a missed pass must not inherit a stale crop
        try {
            // A failed crop harvest gives no wide-rows bonus.
            if (!cir.getReturnValueZ()) return;
            // SkillAbilities gets the crop from before the harvest so it can pick a neighbour that
            // matches it; null means none.
            BlockPos next = SkillAbilities.wideRowsNeighbour(ctx, job.target(), was);
            // Calls the target's two-argument harvestBlock through the shadow, and its result is
            // ignored.
            if (next != null) harvestBlock(ctx, next);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * The body only compiles; mixin links calls to the target's own harvestBlock(Context,
     * BlockPos).
     */
    @Shadow(remap = false)
    private boolean harvestBlock(Activity.Context ctx, BlockPos pos) {
        throw new AssertionError(); // replaced by the target's method
    }
}
