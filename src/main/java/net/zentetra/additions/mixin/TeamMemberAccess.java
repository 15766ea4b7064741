/*
 * Mixin accessor for the npc field of GuardAlertSystem's nested Member class, targeted by its
 * binary name string rather than a class reference.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the NPC of a guard team member. */
@Mixin(targets = "com.alex.test.village.villagers.guard.behavior.GuardAlertSystem$Member", remap = false)
public interface TeamMemberAccess {

    @Accessor(value = "npc", remap = false)
    NpcEntity zentetraAdditions$npc();
}
