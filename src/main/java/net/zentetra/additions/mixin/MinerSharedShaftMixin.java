/*
 * Loosens MinerActivity.isProtected for shafts that mines may share. Both VillageManager room
 * checks it calls are wrapped. A false result passes through unchanged, while a true result goes
 * to SharedShafts.stillProtected, which may turn it into false. The plain check is rechecked with
 * this miner's planMineId, and the check that already excludes one room is rechecked with that
 * room's id. The final boolean tells the two call sites apart.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.SharedShafts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shared shafts: inside {@code MinerActivity.isProtected}, a block the village
 * reports as a protected room block is checked again by {@link SharedShafts},
 * which may release it for this miner. Unprotected blocks stay unprotected, and
 * any failure keeps the block protected. require = 0 leaves the original checks
 * if a name stops resolving.
 */
@Mixin(value = MinerActivity.class, remap = false)
abstract class MinerSharedShaftMixin {

    /**
     * Id of the mine this miner's plan belongs to, passed on to the plain-check recheck.
     */
    @Shadow(remap = false) private java.util.UUID planMineId;

    /** Room check without an exception; re-checked against this miner's mine id. */
    @WrapOperation(method = "isProtected", remap = false, require = 0,
            at = @At(value = "INVOKE", target =
                "Lcom/alex/test/village/VillageManager;isProtectedRoomBlock(Lnet/minecraft/core/BlockPos;)Z",
                remap = false))
    private boolean zentetraAdditions$anyRoom(VillageManager mgr, BlockPos pos, Operation<Boolean> orig) {
        if (!orig.call(mgr, pos)) return false; // Unprotected stays unprotected.
        try {
            // Here the final argument is false; the other wrapper passes true.
            return SharedShafts.stillProtected(mgr, pos, planMineId, false);
        } catch (RuntimeException | LinkageError ignored) {
            // A failure returns true, so the block stays protected as the original check said.
            return true;
        }
    }

    /** Room check that already skips one room; re-checked against that room's id. */
    @WrapOperation(method = "isProtected", remap = false, require = 0,
            at = @At(value = "INVOKE", target =
                "Lcom/alex/test/village/VillageManager;isProtectedRoomBlockExcept"
                    + "(Lnet/minecraft/core/BlockPos;Ljava/util/UUID;)Z",
                remap = false))
    private boolean zentetraAdditions$otherRoom(VillageManager mgr, BlockPos pos, java.util.UUID except,
                                                 Operation<Boolean> orig) {
        if (!orig.call(mgr, pos, except)) return false; // Unprotected stays unprotected.
        try {
            // The excluded room's id is passed instead of planMineId, so the recheck uses the same
            // room the original call skipped.
            return SharedShafts.stillProtected(mgr, pos, except, true);
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }
}
