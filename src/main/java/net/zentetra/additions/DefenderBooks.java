/*
 * Every 1200 calls to tick, scans every villager in every village and sends idle defenders on a
 * BookFitting.Visit. A defender qualifies only if it is alive, awake, in a WorkActivity, not
 * already on a visit, and has no target, no hurt time, no rally and no squad. Its village must not
 * be alarmed, and both VillagerRegistry.shouldWorkNow and BookFitting.shouldVisit must agree. A
 * chosen defender has the visit forced as its activity, and this is logged in its diary.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.enchanter.BookFitting;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.alex.test.village.villagers.registry.VillagerRegistry;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Sends defenders off on a {@link BookFitting} visit while things are quiet:
 * awake, at work, not fighting, hurt, rallied or busy with a squad, and the
 * village not alarmed. Whether a visit is worth it is left to
 * {@link BookFitting#shouldVisit}.
 */
public final class DefenderBooks {
    private DefenderBooks() {}

    /**
     * A single static counter shared by all calls to tick; it is not per village or per level.
     */
    private static int ticks;

    public static void tick(MinecraftServer server) {
        if (!Config.on(Config.DEFENDER_BOOKS_ON)) return;
        // Pre-increment means the 1200th call passes, after which the counter resets to 0.
        if (++ticks < 1200) return;     // once every 1200 ticks
        ticks = 0;

        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            for (VillagerModel m : mgr.getVillagers()) {
                try {
                    NpcEntity npc = m.puppet();
                    VillagerBrain brain = m.brain();
                    // Villagers without a loaded entity or brain are skipped.
                    if (npc == null || brain == null || !npc.isAlive() || npc.isSleeping()) continue;
                    if (!(npc.level() instanceof ServerLevel level)) continue;
                    Profession job = npc.getProfession();
                    if (job == null || !job.isDefender()) continue;

                    Activity current = brain.currentActivity();
                    if (!(current instanceof WorkActivity)) continue;
                    if (current instanceof BookFitting.Visit) continue;     // already on a book trip
                    // Not while fighting, hurt, rallied or busy with a squad.
                    if (npc.getTarget() != null || npc.hurtTime > 0) continue;
                    if (RallyHorn.isRallied(npc)) continue;
                    if (DefenderSquads.busy(npc)) continue;
                    // The village is alarmed: nobody from it leaves.
                    if (GuardAlertSystem.isVillageAlarmed(mgr, level)) break;

                    Activity.Context ctx = new Activity.Context(brain, m, mgr, level, npc);
                    if (!VillagerRegistry.shouldWorkNow(job, ctx)) continue;
                    if (!BookFitting.shouldVisit(ctx, job)) continue;

                    // The visit is forced before the diary entry, so an exception from forcing it
                    // means nothing is logged.
                    brain.forceActivity(new BookFitting.Visit());
                    brain.diary().log(VillagerDiary.ts(level) + " DEFENDER off for a book while it's quiet");
                } catch (RuntimeException | LinkageError ignored) {}
            }
        }
    }

    /**
     * Whether this activity is a book trip. A LinkageError counts as no.
     */
    public static boolean onBookTrip(Activity current) {
        // The LinkageError is caught here so callers get false rather than an error.
        try {
            return current instanceof BookFitting.Visit;
        } catch (LinkageError e) {
            return false;
        }
    }
}
