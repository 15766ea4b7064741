package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;
import com.alex.test.village.brain.FetchFoodActivity;
import com.alex.test.village.brain.VillagerDiary;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Check: a starving villager leaves shelter and goes to Storage for food.
 *
 * <p>The run fetches food from Storage with a speed boost, then eats. When it takes too long
 * or Storage has nothing to take, the villager waits a minute before trying again.</p>
 */
public final class StarvingRun {

    private static final long LIMIT = 1200L; // ticks for the whole run before back-off

    private static final class Run {
        final long since;
        Activity act;
        boolean eating;
        boolean stopped;
        Run(long since) { this.since = since; }
    }

    private static final Map<UUID, Run> runs = new HashMap<>();
    private static final Map<UUID, Long> retryAt = new HashMap<>();

    /** True while the run owns the villager's ticks. */
    public static boolean controls(UUID npcId) {
        return runs.containsKey(npcId);
    }

    /**
     * Try to start the run; true when a new run started. False when a run is already going,
     * while a defender squad controls the villager, or inside the back-off window after a
     * failed run.
     */
    static boolean start(NpcEntity npc, UUID npcId, long now) {
        if (runs.containsKey(npcId) || DefenderSquads.controls(npcId)) return false;
        Long r = retryAt.get(npcId);
        if (r != null && now < r) return false;
        runs.put(npcId, new Run(now));
        FixLog.once("Villagers starving to death leave shelter to get food");
        return true;
    }

    /** One tick: fetch from Storage, then eat - or gives up after {@link #LIMIT} ticks. */
    public static boolean run(Activity.Context ctx, UUID npcId) {
        Run r = runs.get(npcId);
        if (r == null) return false;
        long now = ctx.level().getGameTime();
        NpcEntity npc = ctx.npc();
        try {
            if (r.act == null) {
                r.act = new FetchFoodActivity();
                diary(ctx, "FOOD starving to death: leaving shelter and running to Storage for food");
            }
            if (now - r.since > LIMIT) {
                end(ctx, npcId, r, now + 1200L, "FOOD couldn't get food in time: trying again in a minute");
                return false;
            }
            if (!r.eating) npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, false));
            Activity.Status s = r.act.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return true;
            if (!r.eating) {
                r.act.stop(ctx);
                r.stopped = true;
                if (!EatBeforeStarving.carriesFood(npc)) {
                    end(ctx, npcId, r, now + 1200L, "FOOD found nothing to take in Storage");
                    return false;
                }
                r.eating = true;
                r.act = new EatActivity();
                r.stopped = false;
                return true;
            }
            end(ctx, npcId, r, now, "FOOD ate: no longer starving");
            return false;
        } catch (RuntimeException | LinkageError e) {
            runs.remove(npcId);
            return false;
        }
    }

    private static void end(Activity.Context ctx, UUID npcId, Run r, long retry, String line) {
        runs.remove(npcId);
        if (retry > ctx.level().getGameTime()) retryAt.put(npcId, retry);
        if (r.act != null && !r.stopped) {
            r.stopped = true;
            try { r.act.stop(ctx); } catch (RuntimeException ignored) {}
        }
        diary(ctx, line);
        if (retryAt.size() > 2000) retryAt.clear();
    }

    private static void diary(Activity.Context ctx, String line) {
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + line);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    private StarvingRun() {}
}
