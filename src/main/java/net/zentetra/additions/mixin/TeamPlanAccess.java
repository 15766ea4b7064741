/*
 * Mixin accessor for the monster and members fields of GuardAlertSystem's nested TeamPlan class,
 * targeted by its binary name string.
 */
package net.zentetra.additions.mixin;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a guard team plan's monster and members. */
@Mixin(targets = "com.alex.test.village.villagers.guard.behavior.GuardAlertSystem$TeamPlan", remap = false)
public interface TeamPlanAccess {

    @Accessor(value = "monster", remap = false)
    LivingEntity zentetraAdditions$monster();

    /**
     * Returned as a raw List, so callers must cast the elements themselves.
     */
    @Accessor(value = "members", remap = false)
    List zentetraAdditions$members();
}
