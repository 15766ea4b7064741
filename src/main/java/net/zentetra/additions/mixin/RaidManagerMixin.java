/*
 * Layers extra conditions on RaidManager. canRaid and onBadOmen are vetoed at their head. tick is
 * watched at its head: while a raid is not idle, every 20 ticks it picks one reason to end the
 * raid and hands that message to callOffOrLose through RaidManagerAccess. payFighters and
 * tryRescue report outcomes to Standing. All hooks read the manager's shadowed state rather than
 * keeping their own.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageDays;
import com.alex.test.village.VillageManager;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.raid.RaidResult;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.zentetra.additions.NoRaids;
import net.zentetra.additions.RaidPresence;
import net.zentetra.additions.Standing;
import net.zentetra.additions.StuckRaids;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raid hooks: no raid starts where NoRaids blocks it or nobody from the
 * village is home, bad omens start none where raids are blocked, raid
 * results and freed captives feed Standing, and once a second a running
 * raid is called off when raids became blocked, the village emptied during
 * the warning or camp stage, or StuckRaids finds it stuck.
 */
@Mixin(value = RaidManager.class, remap = false)
public abstract class RaidManagerMixin {

    /**
     * Shadowed state of the manager: stage gates the tick check, village goes to every helper, and
     * attackDay and raidId are passed to StuckRaids.
     */
    @Shadow private RaidManager.Stage stage;
    @Shadow @Final private VillageManager village;
    @Shadow private long attackDay;
    @Shadow private UUID raidId;

    @Inject(method = "canRaid",
            at = @At("HEAD"), cancellable = true)
    private void zentetraAdditions$noRaids(ServerLevel level, CallbackInfoReturnable<Boolean> cir) {
        // NoRaids is checked outside the try, so it takes precedence over the presence test and
        // its errors are not swallowed here.
        if (NoRaids.blocked(level)) {
            cir.setReturnValue(false);
            return;
        }
        // nobody from the village at home: no raid
        try {
            // Only RuntimeException is caught here, so when RaidPresence throws one, canRaid falls
            // back to the target's own rules.
            if (!RaidPresence.someoneHome(level, village)) cir.setReturnValue(false);
        } catch (RuntimeException ignored) { }
    }

    @Inject(method = "onBadOmen",
            at = @At("HEAD"), cancellable = true)
    private void zentetraAdditions$noOmenRaids(ServerLevel level, ServerPlayer player, int power, CallbackInfoReturnable<Boolean> cir) {
        // A blocked level returns false from onBadOmen without running it; otherwise the omen is
        // handled as usual.
        if (NoRaids.blocked(level)) cir.setReturnValue(false);
    }

    @Inject(method = "tick",
            at = @At("HEAD"))
    private void zentetraAdditions$callOff(ServerLevel level, CallbackInfo ci) {
        // An idle manager has no raid to call off, so the rest is skipped on every such tick.
        if (stage == RaidManager.Stage.IDLE) return;
        RaidManager manager = (RaidManager) (Object) this;
        // checked once a second
        if (level.getGameTime() % 20L != 0L) return;
        try {
            Component why = null;
            // Reasons are tried in order and the first one found wins: blocked raids, then an
            // empty village during WARNING or CAMP, then StuckRaids.
            if (NoRaids.blocked(level)) {
                // raids were blocked while one was running
                why = Component.literal("Monsters can't reach this place: the raid is off.");
            } else if ((stage == RaidManager.Stage.WARNING || stage == RaidManager.Stage.CAMP)
                    && RaidPresence.callOff(level, village)) {
                why = Component.literal("Nobody from the village is home: the raiders lose interest and the raid is off.");
            }
            // The village day number is villageTime of the day time divided by 24000, rounded down
            // by floorDiv, so a villageTime of 50000 gives day 2. It is passed to both StuckRaids
            // and callOffOrLose.
            long day = Math.floorDiv(VillageDays.villageTime(level.getDayTime()), 24000L);
            // StuckRaids is consulted only when no earlier reason applies. It receives the stage,
            // attackDay and raidId read from the manager, along with the computed day.
            if (why == null) why = StuckRaids.check(level, village, manager,
                    stage, attackDay, raidId, day);
            // No reason means the raid continues. Otherwise the cast works because
            // RaidManagerAccess is applied to the same class, and callOffOrLose receives the
            // level, the day and the message.
            if (why == null) return;
            ((RaidManagerAccess) this).zentetraAdditions$callOffOrLose(level, day, why);
        } catch (RuntimeException ignored) {
            // a bad frame must never take the server tick down
        }
    }

    @Inject(method = "payFighters",
            at = @At("HEAD"))
    private void zentetraAdditions$standing(RaidResult outcome, int waveTarget, CallbackInfo ci) {
        // Fires at the head of payFighters with the raid's outcome, before the target's own payout
        // logic runs; the wave target is not passed on.
        try { net.zentetra.additions.Standing.raidOver(village, outcome); }
        catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Injects just before each freeCaptive call inside tryRescue, so Standing credits only rescues
     * that reach that call. require=0 lets a missing call site skip the hook.
     */
    @Inject(method = "tryRescue",
            at = @At(value = "INVOKE",
                     target = "Lcom/alex/test/village/raid/RaidManager;freeCaptive(Lnet/minecraft/server/level/ServerLevel;ZLnet/minecraft/network/chat/Component;)V"),
            require = 0)
    private void zentetraAdditions$rescued(ServerLevel level, ServerPlayer player, NpcEntity npc, CallbackInfoReturnable<Boolean> cir) {
        try { net.zentetra.additions.Standing.captiveFreed(village, player); }
        catch (RuntimeException | LinkageError ignored) { }
    }
}
