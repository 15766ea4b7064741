/*
 * Lets add-on code reach any Mob's goal selector through a generated getter for its goalSelector
 * field.
 */
package net.zentetra.additions.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@link Mob}'s {@code goalSelector}.
 */
@Mixin(Mob.class)
public interface MobGoalsAccess {

	@Accessor("goalSelector")
	GoalSelector zentetraAdditions$goals();
}
