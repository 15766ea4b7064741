/*
 * Wraps the blowsToKill call inside the away-pen shift's cull. When the butcher has a sharpening
 * bonus, the blows are recounted from health divided by the raised damage per blow.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.butcher.ButcherBalance;
import com.alex.test.village.villagers.guard.GuardSwordUtils;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.ButcherSharpen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The butcher's away-pen cull: with a sharpening bonus from {@link ButcherSharpen#bonus}, the blows
 * to kill are recounted from the raised damage, between 1 and 12. Without a bonus the base count
 * stands.
 */
@Mixin(targets = "com.alex.test.village.economy.away.jobs.ButcherAway$Shift", remap = false)
abstract class ButcherAwaySharpenMixin {

    @Shadow(remap = false) @Final private NpcEntity npc;

    @WrapOperation(method = "cull", require = 0,
            remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/villagers/butcher/behavior/ButcherActivity;blowsToKill(FLnet/minecraft/world/item/ItemStack;I)I"))
    private int zentetraAdditions$sharp(float health, ItemStack sword, int level,
                                         Operation<Integer> original) {
        // The base count is worked out first, so it is at hand for every early return and for a
        // throw.
        int blows = original.call(health, sword, level);
        try {
            float bonus = ButcherSharpen.bonus(npc);
            if (bonus <= 0.0F) {
                return blows;
            }
            // Damage is rebuilt from the sword's attack damage and level through ButcherBalance,
            // not derived from the base count.
            float damage = ButcherBalance.blowDamage(level, GuardSwordUtils.attackDamage(sword)) + bonus;
            // Example: health 20 and blow damage 6 plus a bonus of 2 give 8, so ceil(2.5) = 3
            // blows; the cap of 12 and the floor of 1 hold for any damage or health.
            return damage <= 0.0F ? blows : Math.max(1, Math.min(12, (int) Math.ceil(health / damage)));
        } catch (RuntimeException | LinkageError ignored) {
            return blows;
        }
    }
}
