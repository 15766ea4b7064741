/*
 * Vetoes conversations for villagers on duty. One HEAD hook on two VillagerBrain query methods
 * asks SquadAid, passing the brain's villager model and its current activity, and forces false
 * when SquadAid says so. Otherwise the brain's own logic decides.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;

import net.zentetra.additions.SquadAid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Villagers that SquadAid says are on duty don't chat: isOpenToConversation
 * and canAcceptMayorConversation answer false for them.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class NoChatOnDutyMixin {

    /**
     * Shadowed so the hook can read the brain's own model and running activity; both go as they
     * are to SquadAid.noChat.
     */
    @Shadow(remap = false) @Final private VillagerModel model;
    @Shadow(remap = false) private Activity current;

    @Inject(method = {"isOpenToConversation", "canAcceptMayorConversation"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void zentetraAdditions$noChat(CallbackInfoReturnable<Boolean> cir) {
        try {
            // Errors inside SquadAid are swallowed, so a failure leaves conversation availability
            // as the brain computes it.
            if (SquadAid.noChat(model, current)) cir.setReturnValue(false);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
