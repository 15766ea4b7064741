// Stand-in for the host villages mod: MageActivity (the mage's work: spells at threats while mana lasts; no AI rebuilt).
package com.alex.test.village.villagers.mage.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.alex.test.village.villagers.guard.settings.GuardSettings;
import com.alex.test.village.villagers.mage.MageMana;
import net.minecraft.world.entity.LivingEntity;

public class MageActivity extends WorkActivity {
    /** Mana one spell costs. */
    public static final float SPELL_COST = 20F;

    private int combatCooldown;
    private MoveActivity patrolMove;
    private final MageMana mana = new MageMana();
    private LivingEntity target;

    public MageActivity() { super(Profession.MAGE); }

    @Override
    public String name() { return "mage duty"; }

    private static int level(Activity.Context ctx) { return ctx.brain().skills().level(Profession.MAGE); }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (combatCooldown > 0) combatCooldown--;
        GuardAlertSystem.GuardTarget t = GuardAlertSystem.findBestTargetForGuard(ctx);
        target = t == null ? null : t.entity();
        if (target != null) return castAt(ctx, target);
        if (GuardSettings.of(ctx.npc()).useGuardPosts()) return Activity.Status.RUNNING;
        if (patrolMove != null && patrolMove.tickOuter(ctx) != Activity.Status.RUNNING) patrolMove = null;
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (patrolMove != null) patrolMove.stop(ctx);
        patrolMove = null;
        target = null;
    }

    /** A spell at the target when the cooldown is over and the mana is there. */
    Activity.Status castAt(Activity.Context ctx, LivingEntity target) {
        if (combatCooldown > 0 || !mana.spend(SPELL_COST, ctx.level().getGameTime(), level(ctx))) return Activity.Status.RUNNING;
        target.hurt(ctx.level().damageSources().mobAttack(ctx.npc()), 4F + level(ctx) / 20F);
        combatCooldown = 40;
        return Activity.Status.RUNNING;
    }
}
