// Stand-in for Minecraft: ProjectileUtil.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ProjectileUtil {
    /** An arrow made from the ammunition, shot by the mob from the weapon; damage grows with the draw power. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
        arrow.setBaseDamage(arrow.getBaseDamage() + power * 0.5);
        return arrow;
    }
}
