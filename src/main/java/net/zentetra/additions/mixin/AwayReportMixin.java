/*
 * Two static hooks into AwayReport read the same ReconciliationSummary from the CatchUp. After
 * lines builds its list, UsedReport.rewrite works on that returned list, gated by USED_ON. At the
 * start of send the Census records the same produced and consumed items, with no config check.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.economy.AwayReport;
import com.alex.test.village.economy.CatchUp;
import com.alex.test.village.economy.ReconciliationSummary;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.Census;
import net.zentetra.additions.Config;
import net.zentetra.additions.UsedReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the produced and consumed items of a catch-up to the away report lines
 * ({@link UsedReport}) and records them in the {@link Census}.
 */
@Mixin(value = AwayReport.class, remap = false)
public abstract class AwayReportMixin {

    /**
     * At RETURN the list is the one lines is about to hand back. rewrite's result is not used, so
     * only changes it makes to that list reach the caller.
     */
    @Inject(method = "lines", at = @At("RETURN"))
    private static void zentetraAdditions$used(CatchUp away,
            CallbackInfoReturnable<List<Component>> cir) {
        if (!Config.on(Config.USED_ON)) {
            return;
        }
        try {
            ReconciliationSummary summary = away.summary();
            UsedReport.rewrite(cir.getReturnValue(),
                    summary.itemsProduced(), summary.itemsConsumed());
        } catch (RuntimeException ignored) {
            // an additive line must never break the report
        }
    }

    /**
     * Records the catch-up's produced and consumed items in the census, once per
     * report sent.
     */
    @Inject(method = "send", at = @At("HEAD"))
    private static void zentetraAdditions$census(ServerLevel level, VillageManager mgr,
            CatchUp away, CallbackInfo ci) {
        // Runs at HEAD, before send does anything, and does not depend on USED_ON, so the census
        // is kept even when the extra report lines are off.
        try {
            ReconciliationSummary summary = away.summary();
            Census.recordAway(mgr, summary.itemsProduced(), summary.itemsConsumed());
        } catch (RuntimeException ignored) {
            // an additive feature must never break the away report
        }
    }
}
