/*
 * Adds two founding steps after the stock ones. Once placeGiftChest returns, Founding.placeBoard
 * gets the position it returned, plus the requested position and direction. Once onFounded
 * finishes, Founding.founded is given the level and manager. Both hooks use require = 0 and
 * swallow runtime failures, so founding goes on even if either step fails.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageFounding;
import com.alex.test.village.VillageManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.Founding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks village founding: a board is placed by the gift chest, and {@link Founding} is told once
 * the village is founded.
 */
@Mixin(value = VillageFounding.class, remap = false)
public abstract class VillageFoundingMixin {

    @Inject(method = "placeGiftChest", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$board(ServerLevel level, VillageManager mgr, BlockPos pos,
            Direction dir, List<ItemStack> goods, CallbackInfoReturnable<BlockPos> cir) {
        try {
            // The returned chest position comes first and the position placeGiftChest was asked
            // for comes second.
            Founding.placeBoard(level, cir.getReturnValue(), pos, dir);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * TAIL places the call before onFounded's final return, so a run that leaves through an
     * earlier return does not reach Founding.
     */
    @Inject(method = "onFounded", at = @At("TAIL"), remap = false, require = 0)
    private static void zentetraAdditions$tasks(ServerLevel level, VillageManager mgr, BlockPos pos,
            Direction dir, CallbackInfo ci) {
        try {
            Founding.founded(level, mgr);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
