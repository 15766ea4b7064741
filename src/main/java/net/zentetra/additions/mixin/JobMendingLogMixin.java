/*
 * Runs tool mending after the axe-damage step of log chopping, but only when that step reports
 * that it wore the axe. The original method's boolean result is read at return and, if true, the
 * same level, inventory and slot are handed to JobMending.onLog.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.villagers.lumberjack.AxeUtils;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.JobMending;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AxeUtils.class, remap = false)
abstract class JobMendingLogMixin {

    @Inject(method = "damageAxeForLog", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$mend(ServerLevel level, InventoryManager inv, int slot,
                                                CallbackInfoReturnable<Boolean> cir) {
        try {
            // A false result skips mending. Any error from the mending code is swallowed, so the
            // chop, whose result is already fixed, goes on unchanged.
            if (cir.getReturnValueZ()) JobMending.onLog(level, inv, slot);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
