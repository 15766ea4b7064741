/*
 * Reacts to an Archer that keeps backing away from a too-close enemy. It either sends the Archer
 * to a nearby group of Guards or Captains, or, when none qualify, hands it to RangedKit.cornered
 * to fight in place. letDown records back-offs per NPC UUID in the static states map and decides
 * what to do. tick then drives a MoveActivity toward the chosen fighter until the Archer is within
 * 3 blocks, the fighter is gone or 160 ticks pass. stop, or a finished regroup, clears the target.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ArcherRegroup {

    private static final class State {
        /**
         * Game times of recent back-offs, oldest first, pruned to the last 200 ticks.
         */
        final ArrayDeque<Long> backOffs = new ArrayDeque<>();

        /**
         * UUID of the fighter being joined. null means no regroup is active, and tick checks this
         * first.
         */
        UUID guard;
        long until;
        MoveActivity move;

        /**
         * Earliest game time at which another regroup or stand may start.
         */
        long nextRegroup;
    }

    /**
     * Keyed by NPC UUID and shared across all calls. letDown creates entries; end only clears
     * fields and does not remove them.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    private ArcherRegroup() {}

    public static void letDown(Activity.Context ctx, String reason) {
        // Only reasons containing "too close" count, and only for Archers.
        if (reason == null || !reason.contains("too close")) return;
        NpcEntity npc = ctx.npc();
        if (npc.getProfession() != Profession.ARCHER) return;

        long now = ctx.level().getGameTime();
        State st = states.computeIfAbsent(npc.getUUID(), k -> new State());
        st.backOffs.addLast(now);
        // Only back-offs from the last 200 ticks count
        while (!st.backOffs.isEmpty() && now - st.backOffs.peekFirst() > 200L) {
            st.backOffs.pollFirst();
        }
        // Example: back-offs at ticks 1000 and 1150 leave two entries, so at 1150, with no active
        // regroup and the cooldown passed, this fires and the next trigger is held off until 1450.
        // Back-offs at 1000 and 1250 would drop the first (250 > 200) and leave one.
        if (st.backOffs.size() >= 2 && st.guard == null && now >= st.nextRegroup) {
            st.backOffs.clear();
            st.nextRegroup = now + 300L;
            NpcEntity g = pair(ctx);
            if (g != null) {
                st.guard = g.getUUID();
                // The Archer gets 160 ticks to reach the fighter before tick gives up.
                st.until = now + 160L;
                diary(ctx, "ARCHER keeps having to back off: regrouping with "
                        + g.getName().getString() + "'s group");
                FixLog.once("Archers regroup with the Guards instead of backing off in circles");
            } else {
                // No Guard or Captain pair qualifies, so RangedKit.cornered is given a time 200
                // ticks ahead.
                RangedKit.cornered(npc, now + 200L);
                diary(ctx, "ARCHER keeps having to back off and no Guards are near: standing to fight with its sword");
                FixLog.once("Cornered Archers fight with their backup sword");
            }
        }
    }

    // Nearest fighter within 24 blocks that has another fighter within 6 blocks of it
    private static NpcEntity pair(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        NpcEntity best = null;
        // 576 is 24 squared, so squared distances are compared directly. bd shrinks as closer
        // qualifying candidates are found.
        double bd = 576.0;
        Collection<VillagerModel> all = ctx.mgr().getVillagers();
        for (VillagerModel m : all) {
            NpcEntity g = m.puppet();
            if (g == null || g == npc || !g.isAlive() || g.level() != npc.level() || !fighter(g)) continue;
            double d = g.distanceToSqr(npc);
            if (d >= bd) continue;
            boolean buddy = false;
            for (VillagerModel o : all) {
                NpcEntity b = o.puppet();
                if (b == null || b == g || b == npc || !b.isAlive() || !fighter(b)) continue;
                // 36 is 6 squared.
                if (b.distanceToSqr(g) <= 36.0) {
                    buddy = true;
                    break;
                }
            }
            // A candidate with no buddy is skipped, so a lone Guard is not chosen even when it is
            // nearest.
            if (buddy) { bd = d; best = g; }
        }
        return best;
    }

    private static boolean fighter(NpcEntity n) {
        return n.getProfession() == Profession.GUARD
                || n.getProfession() == Profession.CAPTAIN;
    }

    /**
     * Returns null when no regroup is active or one has just ended, and RUNNING while the Archer
     * is still moving.
     */
    public static Activity.Status tick(Activity.Context ctx) {
        State st = states.get(ctx.npc().getUUID());
        if (st == null || st.guard == null) return null;
        long now = ctx.level().getGameTime();
        NpcEntity g = null;
        // The fighter is looked up by UUID every tick. If it is not loaded, not an NpcEntity or
        // dead, the regroup ends.
        if (ctx.level().getEntity(st.guard) instanceof NpcEntity v && v.isAlive()) {
            g = v;
        }
        // 9.0 is 3 blocks squared. Reaching that range, losing the fighter or passing the deadline
        // all end the regroup; only the first writes a diary line.
        if (g == null || now > st.until || g.distanceToSqr(ctx.npc()) <= 9.0) {
            if (g != null && g.distanceToSqr(ctx.npc()) <= 9.0) diary(ctx, "ARCHER regrouped with " + g.getName().getString());
            end(ctx, st);
            return null;
        }
        if (st.move == null || st.move.getClass() == null) {
            st.move = new MoveActivity(g.blockPosition(), 0.9f);
        }
        Activity.Status s = st.move.tickOuter(ctx);
        // When the move stops running, a fresh MoveActivity aims at the fighter's current block,
        // so a fighter that walks away is followed.
        if (s != Activity.Status.RUNNING) {
            st.move.stop(ctx);
            st.move = new MoveActivity(g.blockPosition(), 0.9f);
        }
        return Activity.Status.RUNNING;
    }

    public static void stop(Activity.Context ctx) {
        State st = states.get(ctx.npc().getUUID());
        if (st != null) end(ctx, st);
    }

    /**
     * Only the move and target are cleared. backOffs and nextRegroup stay, so the 300-tick
     * cooldown still applies after stop.
     */
    private static void end(Activity.Context ctx, State st) {
        if (st.move != null) {
            try { st.move.stop(ctx); } catch (RuntimeException ignored) {}
            st.move = null;
        }
        st.guard = null;
    }

    private static void diary(Activity.Context ctx, String line) {
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + line);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
