/*
 * Lets miners work ore outside their planned shaft. At RETURN, permitted's result is widened for
 * loaded ore positions. The insideMine call inside wallOreWanted and collectVein is wrapped with
 * the same test. Both only add positions and never take back one the original allowed. The shared
 * test combines nearPlan, a box around the shadowed plan grown by ORE_FOLLOW_BLOCKS, with the
 * shadowed ownedByMine.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.miner.MineShaftPlan;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ore-following: a miner may mine ore just outside the shaft plan, follow a vein
 * and retarget nearby wall ore. The position must lie within
 * {@code ORE_FOLLOW_BLOCKS} of the planned shaft and be owned by the mine.
 */
@Mixin(value = MinerActivity.class, remap = false)
public abstract class MinerOreFollowMixin {

    /**
     * The miner's current shaft plan; when it is null, nothing is widened.
     */
    @Shadow(remap = false) private MineShaftPlan plan;
    @Shadow(remap = false) private boolean ownedByMine(BlockPos pos) { throw new AssertionError(); }

    /**
     * After the real permission check, allow loaded ore near the plan that is
     * owned by this mine.
     */
    @Inject(method = "permitted", at = @At("RETURN"), cancellable = true, remap = false)
    private void zentetraAdditions$followOre(Activity.Context ctx, BlockPos pos,
                                              CallbackInfoReturnable<Boolean> cir) {
        try {
            // A position that is already permitted, a disabled switch, or a missing plan leaves
            // the result as it is.
            if (cir.getReturnValueZ() || !Config.on(Config.ORE_FOLLOW_ON) || plan == null) return;
            // isLoaded is checked before getBlockState, so blocks in unloaded chunks are never
            // read, and only ore can be newly permitted.
            if (!ctx.level().isLoaded(pos) || !MinerActivity.isOre(ctx.level().getBlockState(pos))) return;
            if (zentetraAdditions$nearPlan(pos) && ownedByMine(pos)) cir.setReturnValue(true);
        } catch (RuntimeException | LinkageError ignored) {
            // On failure, keep the original result.
        }
    }

    // Widens insideMine only within these two ore paths, so mine-owned positions
    // near the plan also count as inside the mine.
    @WrapOperation(method = {"wallOreWanted", "collectVein"}, remap = false, at = @At(value = "INVOKE",
        target = "Lcom/alex/test/village/villagers/miner/behavior/MinerActivity;insideMine(Lnet/minecraft/core/BlockPos;I)Z",
        remap = false))
    private boolean zentetraAdditions$oreInsideMine(MinerActivity self, BlockPos pos, int margin,
                                                     Operation<Boolean> original) {
        // The original check runs first and a true result is kept. The margin argument is used
        // only by the original call, not by the widening test.
        if (original.call(self, pos, margin)) return true;
        try {
            return Config.on(Config.ORE_FOLLOW_ON) && plan != null &&
                zentetraAdditions$nearPlan(pos) && ownedByMine(pos);
        } catch (RuntimeException | LinkageError ignored) {
            // Any failure counts as outside the mine, the original answer.
            return false;
        }
    }

    /** Inclusive box around the plan: forward along the main shaft, across to either side, and vertical. */
    @Unique
    private boolean zentetraAdditions$nearPlan(BlockPos pos) {
        // The reach is read on each call, so a config change applies at once.
        int reach = Config.ORE_FOLLOW_BLOCKS.get();
        BlockPos mouth = plan.mouth();
        Direction d = plan.direction();
        Direction side = d.getClockWise();
        int dx = pos.getX() - mouth.getX();
        int dz = pos.getZ() - mouth.getZ();
        int dy = pos.getY() - mouth.getY();
        // Projects the offset from the mouth onto the shaft direction and its clockwise side. For
        // a shaft facing south, clockwise is west (step -1,0,0). A position 3 east and 10 south of
        // the mouth then gives forward 10 and across -3.
        int forward = dx * d.getStepX() + dz * d.getStepZ();
        int across = dx * side.getStepX() + dz * side.getStepZ();
        // A non-negative across uses the right branch length and a negative one uses the left, so
        // the clockwise side counts as right.
        int width = across >= 0 ? plan.rightLength() : plan.leftLength();
        // With reach 2, mainLength 20 and leftLength 5, that example passes: forward 10 lies in
        // -2..22 and |across| 3 is at most 7. dy must also lie between reach below the mouth and 1
        // + reach above it, here -2..3.
        return forward >= -reach && forward <= plan.mainLength() + reach
            && Math.abs(across) <= width + reach && dy >= -reach && dy <= 1 + reach;
    }
}
