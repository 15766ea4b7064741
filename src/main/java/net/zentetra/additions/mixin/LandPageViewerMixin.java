/*
 * Marks which player a people reply is being built for, so code reached during replyPeople can
 * read that player from OpBypass.VIEWER. The holder is set at the method's start and removed at
 * its return, which keeps it from being seen by later, unrelated calls. LandViewBypassMixin is one
 * reader of this holder.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.claims.VillageClaims;

import net.minecraft.server.level.ServerPlayer;
import net.zentetra.additions.OpBypass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.alex.test.network.ModPayloads", remap = false)
abstract class LandPageViewerMixin {

    @Inject(method = "replyPeople", at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$viewer(ServerPlayer player, MayorEntity mayor,
                                                  VillageManager village, VillageClaims.PeopleReply reply,
                                                  String name, CallbackInfo ci) {
        // This is set before any of replyPeople's own code runs, so everything it calls sees this
        // player as the viewer.
        OpBypass.VIEWER.set(player);
    }

    @Inject(method = "replyPeople", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$viewerDone(ServerPlayer player, MayorEntity mayor,
                                                       VillageManager village, VillageClaims.PeopleReply reply,
                                                       String name, CallbackInfo ci) {
        // Clearing the holder here ends the viewer's scope with the reply.
        OpBypass.VIEWER.remove();
    }
}
