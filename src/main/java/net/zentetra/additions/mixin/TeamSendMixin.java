/*
 * Narrows the guard alert system's team-joining check. After mayJoin returns, a yes is re-examined
 * by StrayDefenders.maySend using the NPC behind the member, the plan's monster, whether the plan
 * already has members, and the current time. Only a yes can become a no; a no is never turned into
 * a yes.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.StrayDefenders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a guard out of a team when {@link StrayDefenders} says he may not be sent, even though
 * {@code GuardAlertSystem.mayJoin} would have let him join.
 */
@Mixin(value = GuardAlertSystem.class, remap = false)
abstract class TeamSendMixin {

    /**
     * require = 0 lets mixin loading go on without error if mayJoin cannot be matched; the hook is
     * then simply absent.
     */
    @Inject(method = "mayJoin", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$notFromAfar(VillageManager mgr, ServerLevel level,
            @Coerce Object member, @Coerce Object plan, long now, boolean closeBy,
            CallbackInfoReturnable<Boolean> cir) {
        try {
            // A refusal already given needs no further check, so the accessor casts below are
            // never reached for it.
            if (!cir.getReturnValueZ()) return;
            // member and plan arrive as Object through @Coerce; the casts need TeamMemberAccess
            // and TeamPlanAccess applied to their real classes, and a ClassCastException falls
            // into the catch below.
            NpcEntity npc = ((TeamMemberAccess) member).zentetraAdditions$npc();
            TeamPlanAccess team = (TeamPlanAccess) plan;
            //  Whether the team already has members is passed on to the check.
            if (!StrayDefenders.maySend(mgr, npc, team.zentetraAdditions$monster(),
                    !team.zentetraAdditions$members().isEmpty(), now)) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignored) {
            //  On failure the original verdict stands.
        }
    }
}
