/*
 * Wraps two calls in ArcherActivity so projectile-count and charging-time enchantments affect
 * village archers while ArcherWeapons is on: extra arrows follow the spawn in loose, and tickShot
 * gets a shorter draw. Any thrown error keeps the original result.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.zentetra.additions.ArcherWeapons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.alex.test.village.villagers.archer.behavior.ArcherActivity", remap = false)
abstract class ArcherEnchantMixin {

	@WrapOperation(method = "loose",
			at = @At(value = "INVOKE", remap = false,
					target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
			remap = false, require = 0)
	private boolean zentetraAdditions$multishot(ServerLevel level, Entity shot,
			Operation<Boolean> original,
			@Local(argsOnly = true) NpcEntity npc) {
		// The real arrow is spawned first, and extras are added only if that spawn succeeded.
		boolean added = original.call(level, shot);
		try {
			if (!added || !ArcherWeapons.on() || !(shot instanceof AbstractArrow arrow)) return added;
			ItemStack weapon = arrow.getWeaponItem();
			if (weapon == null || weapon.isEmpty()) return added;
			// Starting from 1, the result is the total shaft count including the real arrow, so a
			// result of 3 adds two extras.
			int count = EnchantmentHelper.processProjectileCount(level, weapon, npc, 1);
			if (count <= 1) return added;
			// the real arrow is the middle shaft, so the side shafts fan out evenly either side
			ItemStack ammo = arrow.getPickupItemStackOrigin().copyWithCount(1);
			Vec3 v = arrow.getDeltaMovement();
			for (int i = 1; i < count; i++) {
				// Angles alternate sides and widen by 10 degrees per pair: i = 1 gives +10, i = 2
				// gives -10, i = 3 gives +20, i = 4 gives -20.
				double deg = (i % 2 == 1 ? 1 : -1) * 10.0 * ((i + 1) / 2);
				Vec3 dir = v.yRot((float) Math.toRadians(deg));
				AbstractArrow extra = ProjectileUtil.getMobArrow(npc, ammo, 1.6F, weapon);
				extra.setBaseDamage(arrow.getBaseDamage());
				extra.setPos(arrow.getX(), arrow.getY(), arrow.getZ());
				extra.setDeltaMovement(dir);
				// Yaw and pitch come from the new direction, and the previous rotation is set to
				// match so the arrow does not visibly turn on its first tick.
				extra.setYRot((float) (Math.atan2(dir.x, dir.z) * 180.0 / Math.PI));
				extra.setXRot((float) (Math.atan2(dir.y, dir.horizontalDistance()) * 180.0 / Math.PI));
				extra.yRotO = extra.getYRot();
				extra.xRotO = extra.getXRot();
				// The extra shafts give no arrows back outside creative.
				extra.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
				original.call(level, extra);
			}
		} catch (RuntimeException | LinkageError ignored) {
		}
		return added;
	}

	@WrapOperation(method = "tickShot",
			at = @At(value = "INVOKE", remap = false,
					target = "Lcom/alex/test/village/villagers/archer/ArcherBalance;drawTicks(I)I"),
			remap = false, require = 0)
	private int zentetraAdditions$quickCharge(int level, Operation<Integer> original,
			@Local(argsOnly = true) NpcEntity npc) {
		int ticks = original.call(level);
		try {
			if (!ArcherWeapons.on()) return ticks;
			ItemStack weapon = npc.getMainHandItem();
			if (!ArcherWeapons.isCrossbow(weapon)) return ticks;
			float base = 1.25F;
			float charged = EnchantmentHelper.modifyCrossbowChargingTime(weapon, npc, base);
			// When enchantments do not shorten the reference time, the original draw ticks stand.
			if (charged >= base) return ticks;
			// Ticks scale by charged / base with a floor of 6: 30 ticks with charged 0.75 gives
			// round(30 * 0.75 / 1.25) = 18.
			return Math.max(6, Math.round(ticks * Math.max(0.0F, charged) / base));
		} catch (RuntimeException | LinkageError ignored) {
			return ticks;
		}
	}
}
