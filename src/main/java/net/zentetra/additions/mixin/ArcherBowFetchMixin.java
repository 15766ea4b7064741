/*
 * Overrides two lookups in an anonymous class inside the archer's bow-fetching activity so that,
 * while ArcherWeapons is on, the activity looks for any ranged weapon and for the items
 * ArcherWeapons allows. When it is off, or any step throws, the original methods run unchanged;
 * require = 0 lets the game start even if a target method is absent.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.Tags;
import net.zentetra.additions.ArcherWeapons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.alex.test.village.villagers.archer.behavior.GetBowActivity$1", remap = false)
abstract class ArcherBowFetchMixin {

	@Inject(method = "toolTag", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void zentetraAdditions$rangedTag(CallbackInfoReturnable<TagKey<Item>> cir) {
		try {
			if (ArcherWeapons.on()) cir.setReturnValue(Tags.Items.RANGED_WEAPON_TOOLS);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	@Inject(method = "allowedTools", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void zentetraAdditions$preferred(Activity.Context ctx, CallbackInfoReturnable<Set<Item>> cir) {
		try {
			if (ArcherWeapons.on())
				cir.setReturnValue(ArcherWeapons.allowed(ctx.npc(), ctx.mgr(), ctx.level()));
		} catch (RuntimeException | LinkageError ignored) {
		}
	}
}
