/*
 * Reads three static maps of the guard alert system, each keyed by UUID, and returns the maps
 * themselves rather than copies. Changes made through them write into the system's own state.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the guard alert system's per-village threats, guard assignments
 * and alarm times.
 */
@Mixin(value = GuardAlertSystem.class, remap = false)
public interface GuardAlertAccess {

    /**
     * The inner map type is raw, so callers must cast its contents themselves.
     */
    @Accessor(value = "THREATS_BY_VILLAGE", remap = false)
    static Map<UUID, Map> zentetraAdditions$threats() {
        // Mixin replaces these bodies when the class loads, so the AssertionError is never reached
        // in a running game.
        throw new AssertionError();
    }

    @Accessor(value = "GUARD_ASSIGNMENTS", remap = false)
    static Map<UUID, UUID> zentetraAdditions$assignments() {
        throw new AssertionError();
    }

    @Accessor(value = "VILLAGE_ALARM_UNTIL", remap = false)
    static Map<UUID, Long> zentetraAdditions$alarmUntil() {
        throw new AssertionError();
    }
}
