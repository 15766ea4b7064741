/*
 * Exposes three static MineRegrowth methods so add-on code can call them: two checks on a level
 * position, and fill, which takes an activity context, a floor position and a removed count and
 * returns an int.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.druid.behavior.MineRegrowth;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for {@link MineRegrowth}'s static helper methods.
 */
@Mixin(value = MineRegrowth.class, remap = false)
public interface MineRegrowthAccess {

	/** Invokes {@code MineRegrowth.canRegrow}. */
	@Invoker(value = "canRegrow", remap = false) static boolean zentetraAdditions$canRegrow(ServerLevel level, BlockPos pos) {
		// Mixin replaces this body with a call to the target method, so the throw runs only if the
		// invoker was never applied.
		throw new AssertionError();
	}

	/** Invokes {@code MineRegrowth.hasEntityAt}. */
	@Invoker(value = "hasEntityAt", remap = false) static boolean zentetraAdditions$hasEntityAt(ServerLevel level, BlockPos pos) {
		throw new AssertionError();
	}

	/** Invokes {@code MineRegrowth.fill}. */
	@Invoker(value = "fill", remap = false) static int zentetraAdditions$fill(Activity.Context context, BlockPos floor, int removed) {
		throw new AssertionError();
	}
}
