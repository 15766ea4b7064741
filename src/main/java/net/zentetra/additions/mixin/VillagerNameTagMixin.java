/*
 * Intercepts Mob.interact at its start so that, for an NpcEntity on the server, a Name Tag in the
 * used hand is offered to the NPC's tryNameTag before normal handling. The checks run cheapest
 * first, and if any fails the handler returns without touching the callback, so the original
 * method proceeds unchanged.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entry point for naming a town NPC. On the server, a Name Tag used on an NpcEntity is first
 *  offered to the NPC's own naming (when enabled in the config); if that takes it, the
 *  interaction ends there with SUCCESS, otherwise the original interaction runs as usual.
 */
@Mixin(Mob.class)
abstract class VillagerNameTagMixin {

    /**
     * cancellable = true is what allows cir.setReturnValue to end interact early; setting a return
     * value on a non-cancellable callback would throw instead.
     */
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void zentetraAdditions$villagerNameTag(Player player, InteractionHand hand,
                                                    CallbackInfoReturnable<InteractionResult> cir) {
        // The cast through Object is needed because a Mob is not statically an NpcEntity, and the
        // client-side check keeps naming to the server only.
        if (!((Object) this instanceof NpcEntity npc) || npc.level().isClientSide()) return;
        if (!player.getItemInHand(hand).is(Items.NAME_TAG)) return;
        if (!Config.on(Config.VILLAGER_NAME_TAGS)) return;

        try {
            // A false result sets nothing, so interact carries on as if the handler were absent.
            if (npc.tryNameTag(player, hand)) {
                // the NPC took the tag; cancel the original interaction
                cir.setReturnValue(InteractionResult.SUCCESS);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // never let us block a real interaction
        }
    }
}
