/*
 * Replaces two double literals inside RaidManager.tickFight with config values, but only while
 * this manager's faction field equals WARBAND. Every other faction sees the literal unchanged.
 * Each handler matches by value, so it rewrites every 0.6 or 0.4 literal in that method, not one
 * chosen use.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.raid.RaidFaction;
import com.alex.test.village.raid.RaidManager;

import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Retunes the two break-shares in tickFight from the config when this faction is the
 *  WARBAND. If the constants can't be located (require=0), or reading the config fails, the
 *  original value is kept — this is tuning, not contract. */
@Mixin(value = RaidManager.class, remap = false)
abstract class WarbandNerveMixin {

    /**
     * Shadowed so each handler reads the faction of the manager instance currently running
     * tickFight.
     */
    @Shadow private RaidFaction faction;

    @ModifyConstant(method = "tickFight", constant = @Constant(doubleValue = 0.6),
            remap = false, require = 0)
    private double zentetraAdditions$breakShare(double original) {
        try {
            // Example: for a WARBAND manager each 0.6 becomes the value of WARBAND_BREAK, while
            // for any other faction 0.6 comes back as is.
            return faction == RaidFaction.WARBAND ? Config.WARBAND_BREAK.get() : original;
        } catch (RuntimeException ignored) {
            return original;
        }
    }

    @ModifyConstant(method = "tickFight", constant = @Constant(doubleValue = 0.4),
            remap = false, require = 0)
    private double zentetraAdditions$leaderShare(double original) {
        try {
            return faction == RaidFaction.WARBAND ? Config.WARBAND_LEADER_BREAK.get() : original;
        } catch (RuntimeException ignored) {
            return original;
        }
    }
}
