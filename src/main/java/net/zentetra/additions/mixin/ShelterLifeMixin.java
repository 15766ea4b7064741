/*
 * Changes the shelter activity so that, with the feature on, a villager who reaches its shelter is
 * handed to a ShelterLife object that then runs each tick. The start hook writes a diary line when
 * the shelter is the villager's own house. The settled hook creates ShelterLife on arrival, and
 * from then on the tick HEAD hook lets it decide whether to replace the tick. The stop hook tells
 * ShelterLife the activity ended. Separately, pickSpot may take a wall spot from ShelterLife, and
 * the move toward the villager's own house is sped up to a run.
 */
package net.zentetra.additions.mixin;

import com.alex.test.animation.HurryGait;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.ShelterActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.zentetra.additions.Config;
import net.zentetra.additions.ShelterHomes;
import net.zentetra.additions.ShelterLife;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ShelterActivity.class, remap = false)
abstract class ShelterLifeMixin {

    /**
     * The shelter building chosen by the activity; the start, settled, speed and gait hooks all
     * test or pass it.
     */
    @Shadow(remap = false) private Building home;

    /**
     * Created lazily on the first arrival and kept on this activity object; no hook here sets it
     * back to null.
     */
    @Unique private ShelterLife zentetraAdditions$life;

    // Diary line when the villager shelters in its own house.
    @Inject(method = "start", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$start(Activity.Context ctx, CallbackInfo ci) {
        try {
            // The line is logged only when home counts as the villager's house and
            // ShelterHomes.house returns that very object (== compares references).
            if (ShelterHomes.isHome(ctx, home) && ShelterHomes.house(ctx) == home)
                ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " SHELTER running home to shelter");
        } catch (RuntimeException | LinkageError e) { /* diary line did not write - not an error */ }
    }

    // Once settled, ShelterLife runs the tick and keeps the activity running.
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$head(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        // Until the villager has settled once, the game's tick runs untouched.
        if (zentetraAdditions$life == null) return;
        try {
            // beforeTick gets whether the village is alarmed; true ends this tick as RUNNING
            // without the original body, false lets the original tick go on.
            if (zentetraAdditions$life.beforeTick(ctx, GuardAlertSystem.isVillageAlarmed(ctx.mgr(), ctx.level())))
                cir.setReturnValue(Activity.Status.RUNNING);
        } catch (RuntimeException | LinkageError e) { /* settling did not work - as it was */ }
    }

    // Arrived at the shelter: hand the villager to ShelterLife (clerics excepted).
    @Inject(method = "tick",
            at = @At(value = "INVOKE", remap = false,
                target = "Lcom/alex/test/entity/NpcEntity;getProfession()Lcom/alex/test/village/villagers/core/Profession;"),
            cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$settled(Activity.Context ctx, CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // With the feature off, or for a cleric, the tick goes on to the getProfession call as
            // in the game.
            if (!Config.on(Config.SHELTER_LIFE_ON) || ctx.npc().getProfession() == Profession.CLERIC) return;
            if (zentetraAdditions$life == null) zentetraAdditions$life = new ShelterLife(ctx.npc());
            zentetraAdditions$life.settled(ctx, home);
            // Setting the value here cancels tick right before the getProfession call, so the
            // game's arrival code after it never runs for this villager.
            cir.setReturnValue(Activity.Status.RUNNING);
        } catch (RuntimeException | LinkageError e) { /* settling did not work - as it was */ }
    }

    /**
     * Not cancellable: ShelterLife is stopped first, then the game's own stop still runs.
     */
    @Inject(method = "stop", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$stop(Activity.Context ctx, CallbackInfo ci) {
        if (zentetraAdditions$life == null) return;
        try { zentetraAdditions$life.stop(ctx); }
        catch (RuntimeException | LinkageError e) { /* stopping failed - leave it */ }
    }

    // Use the wall spot from ShelterLife when it has one.
    @Inject(method = "pickSpot", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$wallSpot(Activity.Context ctx, Building building,
                                                    CallbackInfoReturnable<BlockPos> cir) {
        try {
            // Applied at RETURN, so the game's spot is computed first and replaced only by a
            // non-null wall spot.
            BlockPos spot = ShelterLife.wallSpot(ctx, building);
            if (spot != null) cir.setReturnValue(spot);
        } catch (RuntimeException | LinkageError e) { /* leaves the spot as it was */ }
    }

    // Going to its own house: move at least at speed 0.7.
    @ModifyArg(method = "tick", remap = false, require = 0, index = 1,
            at = @At(value = "INVOKE", remap = false,
                target = "Lcom/alex/test/village/brain/MoveActivity;<init>(Lnet/minecraft/core/BlockPos;F)V"))
    private float zentetraAdditions$speed(float speed, @Local(argsOnly = true) Activity.Context ctx) {
        // Index 1 is the float speed of the MoveActivity constructor; for the own house 0.5
        // becomes 0.7 while 0.9 stays 0.9, and any other shelter keeps the game's speed.
        try { return ShelterHomes.isHome(ctx, home) ? Math.max(speed, 0.7F) : speed; }
        catch (RuntimeException | LinkageError e) { return speed; }
    }

    // Going to its own house: run.
    @ModifyArg(method = "tick", remap = false, require = 0, index = 0,
            at = @At(value = "INVOKE", remap = false,
                target = "Lcom/alex/test/entity/NpcEntity;hurry(Lcom/alex/test/animation/HurryGait;)V"))
    private HurryGait zentetraAdditions$gait(HurryGait g, @Local(argsOnly = true) Activity.Context ctx) {
        // Index 0 is the gait passed to hurry; ctx comes from tick's own arguments through
        // @Local(argsOnly = true).
        try { return ShelterHomes.isHome(ctx, home) ? HurryGait.RUN : g; }
        catch (RuntimeException | LinkageError e) { return g; }
    }
}
