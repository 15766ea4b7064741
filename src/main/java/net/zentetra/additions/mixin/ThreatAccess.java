/*
 * Exposes four fields of the alert system's nested Threat class as interface methods. After a cast
 * to this interface, a Threat's monster id, monster position and its two long-valued "until"
 * fields can be read.
 */
package net.zentetra.additions.mixin;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the fields of {@code GuardAlertSystem.Threat}. */
@Mixin(targets = "com.alex.test.village.villagers.guard.behavior.GuardAlertSystem$Threat",
        remap = false)
public interface ThreatAccess {

    @Accessor(value = "monsterId", remap = false)
    UUID zentetraAdditions$monsterId();

    @Accessor(value = "monsterPos", remap = false)
    BlockPos zentetraAdditions$monsterPos();

    @Accessor(value = "hurtPeopleUntil", remap = false)
    long zentetraAdditions$hurtPeopleUntil();

    @Accessor(value = "damageConfirmedUntil", remap = false)
    long zentetraAdditions$damageConfirmedUntil();
}
