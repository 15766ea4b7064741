/*
 * When the config switch is on, rewrites the list returned by MinerActivity.yieldOf so each
 * emerald stack becomes a diamond stack of the same count. Every other entry, including null,
 * keeps its place and order.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.villagers.miner.behavior.MinerActivity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.Config;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When {@link Config#MINER_EMERALD_DIAMONDS} is on, every emerald stack in a
 * miner's yield is replaced by a diamond stack of the same size.
 */
@Mixin(value = MinerActivity.class, remap = false)
abstract class MinerEmeraldMixin {

	@Inject(method =
		"yieldOf(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
			+ "Lnet/minecraft/world/level/block/state/BlockState;"
			+ "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)"
			+ "Ljava/util/List;",
		at = @At("RETURN"), cancellable = true, remap = false,
		require = 0)   // a renamed method drops the swap and leaves the drops intact
	private static void zentetraAdditions$noEmeralds(ServerLevel level, BlockPos pos, BlockState state,
	                                                  LivingEntity breaker, ItemStack tool,
	                                                  CallbackInfoReturnable<List<ItemStack>> cir) {
		try {
			// The switch is checked on every call, so a config change applies to the next yield.
			if (!Config.on(Config.MINER_EMERALD_DIAMONDS)) return;
			List<ItemStack> drops = cir.getReturnValue();
			// Returns before copying when there are no emeralds, so most yields keep their
			// original list object.
			if (drops == null || drops.stream().noneMatch(s -> s != null && s.is(Items.EMERALD))) return;
			// A new list is built instead of editing drops. For example, 3 emeralds and 1
			// cobblestone become 3 diamonds and 1 cobblestone.
			List<ItemStack> out = new ArrayList<>(drops.size());
			for (ItemStack s : drops) {
				out.add(s != null && s.is(Items.EMERALD)
					? new ItemStack(Items.DIAMOND, s.getCount())   // same stack size
					: s);
			}
			cir.setReturnValue(out);
			// Runs after the new list is set, on every call that swaps emeralds.
			net.zentetra.additions.FixLog.once(
				"Villagers mine diamonds, not emeralds, from emerald ore");
		} catch (RuntimeException | LinkageError ignored) {
			// Never let this add-on disturb ore drops.
		}
	}
}
