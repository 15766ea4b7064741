/*
 * This guards NpcEntity.setProfession at its start. A change to Captain is cancelled when
 * CaptainAssignmentHandler finds no open Barracks for the NPC's village. When that happens,
 * players within 16 blocks get a red chat message giving the Barracks and Captain counts, and a
 * description line is passed to the log helper. The checks run from cheapest to most involved: the
 * profession, then the side and tick count, then the village link, and last the manager lookup.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.CaptainAssignmentHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * One Captain per Barracks, enforced at {@link NpcEntity#setProfession} so the
 * limit holds for every way the job is changed.
 */
@Mixin(value = NpcEntity.class, remap = false)
abstract class CaptainLimitMixin {

    /**
     * Cancels becoming a Captain when the village has no open Barracks, and tells
     * nearby players why. NPCs that already are Captains are left alone.
     */
    @Inject(method = "setProfession(Lcom/alex/test/village/villagers/core/Profession;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void zentetraAdditions$oneCaptainPerBarracks(Profession target, CallbackInfo ci) {
        try {
            NpcEntity npc = (NpcEntity) (Object) this;
            // Only a change into Captain from another profession is checked, so setting Captain on
            // an NPC that is already a Captain passes.
            if (target != Profession.CAPTAIN || npc.getProfession() == Profession.CAPTAIN) {
                return;
            }
            // A tickCount of 0 lets a profession set before the NPC's first tick pass unchecked.
            if (!(npc.level() instanceof ServerLevel level) || npc.tickCount == 0) {
                return; // client side, or the NPC has not ticked yet
            }
            VillagerVillageLink link = npc.getVillageLink();
            if (link == null) {
                return;
            }
            // The manager is found through the server-wide registry by the link's village id; an
            // unknown id gives null, and the change goes ahead.
            VillageManager mgr = VillageManagerRegistry.get(level.getServer()).get(link.villageId());
            if (mgr == null || CaptainAssignmentHandler.hasOpenBarracks(mgr, npc)) {
                return;
            }
            // The change is cancelled before the message is built, so a failure while building or
            // sending it does not undo the veto.
            ci.cancel();
            int barracks = CaptainAssignmentHandler.barracksCount(mgr);
            // captainCount takes the NPC as well as the manager, and its figure fills the message,
            // with 1 printed as Captain and any other number as Captains.
            int captains = CaptainAssignmentHandler.captainCount(mgr, npc);
            // Name the limit and what to do about it.
            Component msg = Component.literal("[Village] " + npc.getName().getString()
                    + " can't become a Captain: each Barracks has room for one Captain, and the village has "
                    + barracks + " Barracks and " + captains + (captains == 1 ? " Captain." : " Captains.")
                    + " Build another Barracks first.").withStyle(ChatFormatting.RED);
            for (ServerPlayer p : level.players()) {
                // 256.0 is a squared distance, so only players within 16 blocks are told.
                if (p.distanceToSqr(npc) <= 256.0) {
                    p.sendSystemMessage(msg);
                }
            }
            FixLog.once("One Captain per Barracks, whatever way the job is changed");
        } catch (RuntimeException | LinkageError ignoredEx) {
            // no veto: the profession change goes ahead
        }
    }
}
