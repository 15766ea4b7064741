/*
 * Cancels a food override picked by VillagerBrain.checkOverrides for a working defender who was
 * recently hurt. It replaces the result with null, so no override is returned and the fight takes
 * precedence.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFoodActivity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.stats.VillagerStats;

import net.minecraft.world.entity.LivingEntity;
import net.zentetra.additions.FixLog;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A working defender hurt by a living mob within the last 60 ticks finishes the fight before walking
 * off to fetch food -- unless his hunger is critical.
 */
@Mixin(value = VillagerBrain.class, remap = false)
abstract class DefenderFightFoodMixin {

    @Shadow(remap = false)
    private Activity current;

    @Shadow(remap = false) @Final
    private VillagerStats needs;

    @Inject(
            method = "checkOverrides(Lcom/alex/test/village/brain/Activity$Context;)Lcom/alex/test/village/brain/Activity;",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void zentetraAdditions$fightBeforeFood(Activity.Context ctx, CallbackInfoReturnable<Activity> cir) {
        try {
            // Only a switch from a work activity to fetching food is affected; every other
            // override passes through.
            if (!(cir.getReturnValue() instanceof FetchFoodActivity)) return;
            if (!(current instanceof WorkActivity)) return;

            NpcEntity npc = ctx.npc();
            if (npc == null || npc.getProfession() == null || !npc.getProfession().isDefender()) return;

            LivingEntity attacker = npc.getLastHurtByMob();
            if (attacker == null || !attacker.isAlive()) return;
            // Example: hurt at tick 1000, the gap at tick 1059 is 59, so food waits. From tick
            // 1060 the food override stands.
            if (npc.tickCount - npc.getLastHurtByMobTimestamp() >= 60) return;

            // When no stats are present, the hunger check is skipped and the fight still comes
            // first.
            if (needs != null && needs.hungerRules().isCritical(needs)) return;

            cir.setReturnValue(null);
            FixLog.once("A defender under attack finishes the fight before fetching food");
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
