/*
 * Intercepts reportThreat at its start. It cancels the report when the report carries no damage
 * and StuckAlarms.setAside says the monster is set aside at the current game time, so the alert
 * system never sees that report. Reports with damage always pass untouched.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.StuckAlarms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops a threat report that carries no damage when {@link StuckAlarms} has set the monster
 * aside.
 */
@Mixin(value = GuardAlertSystem.class, remap = false)
abstract class ThreatReportMixin {

    /**
     * The full descriptor pins the overload that takes two booleans; require = 0 keeps loading
     * from failing if it does not match.
     */
    @Inject(method = "reportThreat(Lcom/alex/test/village/VillageManager;"
            + "Lnet/minecraft/server/level/ServerLevel;"
            + "Lcom/alex/test/entity/NpcEntity;"
            + "Lnet/minecraft/world/entity/LivingEntity;ZZ)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$skipSetAside(VillageManager mgr, ServerLevel level,
            NpcEntity npc, LivingEntity monster, boolean quiet, boolean damage, CallbackInfo ci) {
        try {
            // damage is tested first, so setAside is consulted only for damage-free reports.
            if (!damage && StuckAlarms.setAside(mgr, monster, level.getGameTime())) ci.cancel();
        } catch (RuntimeException | LinkageError ignored) {
            //  On failure the report goes through.
        }
    }
}
