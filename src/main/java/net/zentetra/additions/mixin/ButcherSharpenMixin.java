/*
 * Two hooks on the butcher activity. After sharpenSword returns how much it repaired, the sword is
 * repaired further until the total reaches Config.SHARPEN_REPAIR. Inside strike, the damage from
 * ButcherBalance.blowDamage gets ButcherSharpen.bonus for the acting NPC added. The repair hook
 * finds the sword through ButcherSword.slot, changes its damage value in place, and then reports
 * the new total as the result of sharpenSword.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.butcher.ButcherSword;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.ButcherSharpen;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sharpening a sword repairs it up to the configured amount, and a sharpened
 * sword deals bonus damage.
 */
@Mixin(value = ButcherActivity.class, remap = false)
abstract class ButcherSharpenMixin {

    /** Tops up the repair done by sharpening to {@code SHARPEN_REPAIR} and reports the total. */
    @Inject(method = "sharpenSword", at = @At("RETURN"), remap = false, require = 0,
            cancellable = true)
    private static void zentetraAdditions$repair(NpcEntity npc, RandomSource random,
                                                  CallbackInfoReturnable<Integer> cir) {
        try {
            int done = cir.getReturnValueI();
            // A negative result from sharpenSword is left as it is, and nothing happens while
            // SHARPEN_ON is off.
            if (done < 0 || !Config.on(Config.SHARPEN_ON)) {
                return;
            }
            // For example, SHARPEN_REPAIR 20 with done 5 gives extra 15, while done 25 gives extra
            // -10 and the check below keeps the result.
            int extra = Config.SHARPEN_REPAIR.get() - done;
            if (extra <= 0) {
                return;
            }
            int slot = ButcherSword.slot(npc);
            if (slot < 0) {
                return;
            }
            ItemStack sword = npc.getInventory().getSlot(slot);
            int before = sword.getDamageValue();
            // The damage is clamped at zero: with before 8 and extra 15 the new damage is 0, so
            // only 8 of the 15 points are actually repaired.
            sword.setDamageValue(Math.max(0, before - extra));
            // Reports the total repaired, which is done plus the points removed here; with done 5,
            // before 8 and new damage 0 the result becomes 13.
            cir.setReturnValue(done + before - sword.getDamageValue());
        } catch (RuntimeException | LinkageError ignoredEx) {
            // the original result stands
        }
    }

    /** Adds the sharpening bonus to the blow damage. */
    @WrapOperation(
            method = "strike",
            at = @At(value = "INVOKE", target = "Lcom/alex/test/village/villagers/butcher/ButcherBalance;blowDamage(IF)F", remap = false),
            remap = false, require = 0)
    private float zentetraAdditions$sharp(int level, float swordDamage,
                                           Operation<Float> original,
                                           @Local(argsOnly = true) Activity.Context ctx) {
        // The base damage is computed outside the try, so a bonus that fails still returns it
        // unchanged.
        float damage = original.call(level, swordDamage);
        try {
            return damage + ButcherSharpen.bonus(ctx.npc());
        } catch (RuntimeException | LinkageError ignoredEx) {
            return damage;
        }
    }
}
