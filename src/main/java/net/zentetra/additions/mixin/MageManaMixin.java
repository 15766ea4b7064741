/*
 * Watches each mage's mana at the start of doTick and reports low mana to RangedKitAccess with the
 * NPC id and game time. The shadowed mana object and the static level lookup give the current
 * fraction. The check only reads them and never alters the tick.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.mage.MageMana;
import com.alex.test.village.villagers.mage.behavior.MageActivity;

import net.zentetra.additions.RangedKitAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MageActivity.class, remap = false)
abstract class MageManaMixin {

    @Shadow(remap = false) private MageMana mana;
    @Shadow(remap = false) private static int level(Activity.Context ctx) { throw new AssertionError(); }

    // Every 10 ticks, reports mages whose mana is below a tenth.
    @Inject(method = "doTick", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$manaWatch(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // A mage without mana state yet is skipped.
            if (mana == null) return;
            long now = ctx.level().getGameTime();
            // Filtering on game time makes all mages check on the same ticks, for example 120 and
            // 130 but not 125.
            if (now % 10L != 0L) return;
            // The fraction depends on both the time and the mage's level.
            if (mana.fraction(now, level(ctx)) < 0.10F) RangedKitAccess.lowMana(ctx.npc().getNpcId(), now);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
