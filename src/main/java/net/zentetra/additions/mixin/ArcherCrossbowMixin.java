/*
 * Lets archers treat crossbows as bows and equip the weapon ArcherWeapons prefers by patching two
 * static helpers; with ArcherWeapons off, or on any thrown error, both helpers run as before.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.archer.ArcherBowUtils;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.ArcherWeapons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArcherBowUtils.class, remap = false)
abstract class ArcherCrossbowMixin {

	@Inject(method = "isBow", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private static void zentetraAdditions$crossbow(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
		try {
			// Only forces true for crossbows; every other stack still goes through the original
			// isBow check.
			if (ArcherWeapons.on() && ArcherWeapons.isCrossbow(stack)) cir.setReturnValue(true);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	@Inject(method = "equipBow", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private static void zentetraAdditions$preferred(NpcEntity npc, CallbackInfoReturnable<Integer> cir) {
		try {
			if (!ArcherWeapons.on() || npc.getInventory() == null) return;
			Item want = ArcherWeapons.preferred(npc);
			int slot = ArcherWeapons.slotOf(npc.getInventory(), want);
			// When the preferred item is not in the inventory, the original equipBow picks the
			// weapon instead.
			if (slot < 0) return;
			// The main hand gets a copy of the slot's stack, and the slot index becomes equipBow's
			// return value without running the original.
			npc.setItemSlot(EquipmentSlot.MAINHAND, npc.getInventory().getSlot(slot).copy());
			cir.setReturnValue(slot);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}
}
