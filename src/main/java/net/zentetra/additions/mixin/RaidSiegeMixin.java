/*
 * Layers a siege onto RaidManager's raid cycle through hooks at raid start, warband planning,
 * trophy award and raid end. The siege state is held by Sieges and looked up by the shadowed
 * village, so every hook passes that same key. The flag set at the head of beginWarning makes only
 * the first planWarband of each raid roll for a siege. That head hook may raise budget before the
 * original planning reads it. The return hook on the same call then adds the warlord while Sieges
 * reports the siege active.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.raid.RaidFaction;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.raid.RaiderKind;

import java.util.List;
import java.util.random.RandomGenerator;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.Sieges;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Siege waves: a bigger warband budget, a warlord, the warning and the extra fame.
 *  Faults in the siege hooks are swallowed so the raid goes on as usual. */
@Mixin(value = RaidManager.class, remap = false)
public abstract class RaidSiegeMixin {

    /**
     * Shadows of RaidManager's own fields: village is only read, while budget and fame are written
     * in place by the hooks below.
     */
    @Shadow @Final private VillageManager village;
    @Shadow private int budget;
    @Shadow private int fame;
    @Shadow private RaidFaction faction;

    /**
     * Per-instance flag: it is set at each beginWarning head and cleared by the first planWarband
     * head that follows.
     */
    @Unique private boolean zentetraAdditions$fresh;

    /** A new raid begins: the next warband plan belongs to it. */
    @Inject(method = "beginWarning", at = @At("HEAD"))
    private void zentetraAdditions$newRaid(ServerLevel level, long gameTime, int forced, RaidFaction f, CallbackInfo ci) {
        // Set at the head, so it is already in place when the tail hook of the same beginWarning
        // runs.
        zentetraAdditions$fresh = true;
    }

    /** On the first warband plan of a raid, roll for a siege and raise the budget if it hits. */
    @Inject(method = "planWarband", at = @At("HEAD"))
    private void zentetraAdditions$siegeBudget(RandomGenerator rng, CallbackInfoReturnable<List<List<RaiderKind>>> cir) {
        // The flag is cleared before the faction test, so a raid of another faction also uses up
        // its one roll, and later plans in the same raid never roll.
        if (!zentetraAdditions$fresh) return;
        zentetraAdditions$fresh = false;
        // Only WARBAND raids can become sieges.
        if (faction != RaidFaction.WARBAND) return;
        try {
            // This runs at the head, so the raised budget is the value the original planWarband
            // works with; if roll or budget throws, the budget keeps its old value.
            if (Sieges.roll(village, rng)) budget = Sieges.budget(budget);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Add the warlord to the planned warband of an active siege. */
    @Inject(method = "planWarband", at = @At("RETURN"), cancellable = true)
    private void zentetraAdditions$siegeWarlord(RandomGenerator rng, CallbackInfoReturnable<List<List<RaiderKind>>> cir) {
        try {
            // Runs on every planWarband return, not just the first, and replaces the returned plan
            // with the list that withWarlord builds from it.
            if (Sieges.active(village)) cir.setReturnValue(Sieges.withWarlord(cir.getReturnValue()));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** The warning has started: announce the siege to the village. */
    @Inject(method = "beginWarning", at = @At("TAIL"))
    private void zentetraAdditions$siegeWarning(ServerLevel level, long gameTime, int forced, RaidFaction f, CallbackInfo ci) {
        try {
            // Called on every warning with no check here; whether anything is shown is decided
            // inside Sieges.announce.
            Sieges.announce(village);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** A won siege adds extra fame, capped at 100. */
    @Inject(method = "awardTrophy", at = @At("HEAD"))
    private void zentetraAdditions$siegeWon(ServerLevel level, RaidFaction f, CallbackInfo ci) {
        try {
            // A credit of zero or less leaves fame alone; otherwise it is added and clamped, e.g.
            // fame 95 with credit 10 gives 100.
            int credit = Sieges.won(village, level);
            if (credit > 0) fame = Math.min(100, fame + credit);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** The raid is over; clear the siege state. */
    @Inject(method = "endRaid", at = @At("HEAD"))
    private void zentetraAdditions$siegeEnded(long gameTime, CallbackInfo ci) {
        try {
            // Runs at the head of endRaid, before the original body runs.
            Sieges.ended(village);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
