// Stand-in for the host villages mod: ConverseActivity, two villagers talk for a while
// (plain: face the partner until the time is up, then a cooldown).
package com.alex.test.village.brain;

import com.alex.test.entity.NpcEntity;

public class ConverseActivity extends Activity {
    /** Ticks before a villager may start another conversation. */
    public static final int COOLDOWN = 1200;

    private final NpcEntity partner;
    private final boolean leader;
    private final int duration;
    private final boolean mayor;
    private int ticks;

    public ConverseActivity(NpcEntity partner, boolean leader, int duration, boolean mayor) {
        this.partner = partner;
        this.leader = leader;
        this.duration = duration;
        this.mayor = mayor;
    }

    @Override
    public String name() {
        return mayor ? "talking with the mayor" : "chatting";
    }

    @Override
    protected Status tick(Context ctx) {
        if (partner == null || !partner.isAlive()) return Status.FAILED;
        ctx.npc().getLookControl().setLookAt(partner.getX(), partner.getEyeY(), partner.getZ(), 30, 30);
        return ++ticks >= duration ? Status.DONE : Status.RUNNING;
    }

    @Override
    public void stop(Context ctx) {
        ctx.brain().setConversationCooldown(COOLDOWN);
        super.stop(ctx);
    }
}
