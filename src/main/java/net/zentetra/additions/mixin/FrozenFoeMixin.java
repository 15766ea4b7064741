/*
 * Makes guards ignore foes that FrozenFoes.skip returns true for, by overriding two threat checks
 * at their return. Each hook can only turn a true result into false. A false result is never
 * changed, and skip is not consulted for it.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.guard.alert.GuardThreatRules;

import net.minecraft.world.entity.Entity;
import net.zentetra.additions.FrozenFoes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Nothing here relocates the foe nor the guard. This only stops the guard from
 * counting a foe that {@link FrozenFoes} skips as a hostile or a self-defence
 * target.
 */
@Mixin(value = GuardThreatRules.class, remap = false)
abstract class FrozenFoeMixin {

    /**
     * There is no catch here, so an exception thrown by FrozenFoes.skip reaches the caller of the
     * threat check.
     */
    @Inject(method = "isHostileMonsterForGuard", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$hostile(
        NpcEntity npc,
        Entity foe,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // skip is called only when the base check counted the foe as hostile.
        if (cir.getReturnValueZ() && FrozenFoes.skip(foe)) cir.setReturnValue(false);
    }

    /**
     * The window argument is only part of the matched signature and is not read.
     */
    @Inject(method = "isSelfDefenseTarget", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$selfDefence(
        NpcEntity npc,
        Entity foe,
        int window,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (cir.getReturnValueZ() && FrozenFoes.skip(foe)) cir.setReturnValue(false);
    }
}
