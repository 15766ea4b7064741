/*
 * Every 40 server ticks, while the feature is on, each village is checked, and an exception or
 * linkage error in one village doesn't stop the others. A check proceeds only when the bell is
 * loaded, the village's cooldown in nextRing has passed and the village isn't already alarmed. It
 * then counts monsters near villagers or doors that StuckAlarms hasn't set aside. If the count
 * reaches the configured threshold, the cooldown is set and the nearest awake guard or captain is
 * given a Ring activity. Failing that, the alarm is sounded on the spot. Both paths end in reveal,
 * which makes hostiles glow, and tell, which informs players.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BellBlock;
import net.zentetra.additions.mixin.GuardThreatEventsAccess;

/**
 * Raises the village alarm when enough monsters are near villagers or building doors
 * and the village isn't alarmed yet: the nearest guard or captain runs to the bell and
 * rings it, or, without one, the alarm is sounded directly. Players are told in chat.
 */
final class BellAlarm {

    /**
     * Entries are only overwritten, never removed; a village with no entry is never held back.
     */
    private static final Map<UUID, Long> nextRing = new HashMap<>(); // villageId → earliest next ring

    /**
     * Counts up to 40 and resets; it doesn't advance while the feature is off, because the config
     * check short-circuits first.
     */
    private static int ticks;

    private BellAlarm() {}

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.BELL_ALARM) || ++ticks < 40) return;
        ticks = 0;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            try { check(mgr); } catch (RuntimeException | LinkageError ignored) { }
        }
    }

    private static void check(VillageManager mgr) {
        ServerLevel level = mgr.getLevel();
        BlockPos bell = mgr.getBellPos();
        if (level == null || bell == null || !level.isLoaded(bell)) return;
        long now = level.getGameTime();
        // getOrDefault with 0 lets a village's first check through.
        if (now < nextRing.getOrDefault(mgr.getVillageId(), 0L)) return;
        if (GuardAlertSystem.isVillageAlarmed(mgr, level)) return; // already alarmed
        int monsters = 0;
        for (LivingEntity mob : GuardAlertSystem.monstersInTown(mgr, level)) {
            // Count only monsters near villagers or doors that haven't been set aside.
            if (nearPeople(mgr, level, mob) && !StuckAlarms.setAside(mgr, mob, now)) monsters++;
        }
        if (monsters < Config.BELL_MONSTERS.get()) return;
        // Send the awake guard or captain nearest the bell, within 64 blocks.
        NpcEntity best = null;
        VillagerModel bestModel = null;
        // Starting at 64² = 4096 with a strict < below means only guards closer than 64 blocks can
        // be picked.
        double bd = 64.0 * 64.0;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.isSleeping() || n.level() != level) continue;
            Profession p = n.getProfession();
            if (p != Profession.GUARD && p != Profession.CAPTAIN) continue;
            double d = n.blockPosition().distSqr(bell);
            if (d < bd) { bd = d; best = n; bestModel = m; }
        }
        // Set before dispatch on every path, so a failed hand-off doesn't re-trigger every 40
        // ticks; the config value is in minutes, e.g. 2 gives 2400 ticks.
        nextRing.put(mgr.getVillageId(), now + Config.BELL_COOLDOWN.get() * 1200L);
        // bestModel is always set together with best, so the brain check is the only extra
        // condition.
        if (best != null && bestModel.brain() != null) {
            try {
                // Once the activity is accepted, Ring itself sounds the alarm and tells players,
                // so nothing more happens here.
                bestModel.brain().forceActivity(new Ring(bell, monsters));
            } catch (RuntimeException e) {
                // Couldn't give the guard the activity: sound the alarm directly.
                GuardAlertSystem.soundAlarm(mgr, level);
                tell(mgr, level, best, monsters, reveal(mgr, level, bell));
            }
        } else {
            // No guard available: sound the alarm without one.
            GuardAlertSystem.soundAlarm(mgr, level);
            tell(mgr, level, null, monsters, reveal(mgr, level, bell));
        }
    }

    /**
     * A monster counts when it is within 16 blocks horizontally and 5 vertically of a
     * villager, or within 12 blocks horizontally and 5 vertically of a building door;
     * villagers and doors more than 10 blocks below the bell are ignored.
     */
    private static boolean nearPeople(VillageManager mgr, ServerLevel level, LivingEntity mob) {
        BlockPos at = mob.blockPosition();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.level() != level) continue;
            BlockPos p = n.blockPosition();
            BlockPos bell = mgr.getBellPos();
            // Example: with the bell at y=70, a villager at y=59 is ignored and one at y=60 still
            // counts.
            if (bell != null && p.getY() < bell.getY() - 10) continue;
            // Vertical gap at most 5 and squared horizontal distance at most 256.
            if (Math.abs(p.getY() - at.getY()) <= 5 && flatSq(p, at) <= 16.0 * 16.0) return true;
        }
        for (Building b : mgr.getBuildings()) {
            BlockPos d = b.getDoorPos();
            BlockPos bell = mgr.getBellPos();
            // With no bell position, doors at every depth count.
            if (d != null && (bell == null || d.getY() >= bell.getY() - 10)
                    && Math.abs(d.getY() - at.getY()) <= 5
                    && flatSq(d, at) <= 12.0 * 12.0) return true;
        }
        return false;
    }

    /**
     * Squared distance in the horizontal plane only; Y is ignored.
     */
    private static double flatSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** Reveals hostiles around the bell; returns how many now glow, or 0 when unavailable. */
    static int reveal(VillageManager mgr, ServerLevel level, BlockPos bell) {
        if (bell == null) return 0;
        try {
            // Any failure of the accessor is reported as 0, so tell simply omits the glowing part.
            return GuardThreatEventsAccess.zentetraAdditions$revealHostiles(mgr, level, bell);
        } catch (RuntimeException | LinkageError gone) {
            return 0; // the hook is unavailable
        }
    }

    private static void tell(VillageManager mgr, ServerLevel level, NpcEntity guard,
                             int monsters, int glowing) {
        String who = guard == null ? "The village" : guard.getName().getString();
        Component msg = Component.literal("[" + VillageAudience.name(mgr) + "] " + who
                + " raised the alarm: " + monsters + " monsters in town! Villagers are"
                + " heading indoors." + (glowing > 0
                ? " " + glowing + " hostile mob" + (glowing == 1 ? " is" : "s are")
                + " glowing." : ""))
                .withStyle(ChatFormatting.GOLD);
        // Using a set means a player who is both in the village's audience and standing in the
        // village gets the message once.
        Set<ServerPlayer> to = new HashSet<>(VillageAudience.here(level.getServer(), mgr));
        for (ServerPlayer pl : level.players()) { // also players in the village who haven't turned messages off
            if (mgr.contains(pl.blockPosition()) && VillageAudience.mode(pl) != VillageAudience.Mode.OFF)
                to.add(pl);
        }
        for (ServerPlayer pl : to) pl.sendSystemMessage(msg);
        // Urgent notice for the village's players who are away.
        VillageAudience.urgentAway(level.getServer(), mgr,
                (guard == null ? "The village" : "A " + guard.getProfession().shownName())
                        + " raised the alarm: " + monsters + " monsters in town!");
    }

    /**
     * Run to the bell and ring it. The {@code rung} latch makes sure the village is
     * told exactly once, at the bell or from wherever the guard gave up.
     */
    static final class Ring extends Activity {
        private final BlockPos bell;
        private final int monsters;
        private MoveActivity move;
        /**
         * Counts this activity's own ticks; after 400 the guard gives up running and rings from
         * wherever they are.
         */
        private int ticks;
        private boolean rung;

        Ring(BlockPos bell, int monsters) { this.bell = bell; this.monsters = monsters; }

        @Override public String name() { return "ringing the alarm bell"; }

        @Override protected Status tick(Context ctx) {
            NpcEntity npc = ctx.npc();
            // The timeout is checked before distance, so at tick 401 the alarm sounds as not at
            // the bell even if the guard is close.
            if (++ticks > 400) { ring(ctx, false); return Status.DONE; } // 20s: ring from here
            // Within 3 blocks (squared distance 9) counts as reaching the bell.
            if (npc.blockPosition().distSqr(bell) <= 9.0) { ring(ctx, true); return Status.DONE; }
            if (!npc.hasEffect(MobEffects.MOVEMENT_SPEED)) {
                npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true));
            }
            // Created lazily; after a move ends within 5 blocks but outside 3, the next tick
            // starts a fresh move toward the bell.
            if (move == null) move = new MoveActivity(bell, 0.9f);
            Status s = move.tickOuter(ctx);
            if (s != Status.RUNNING) {
                move.stop(ctx);
                move = null;
                // Couldn't path to the bell, or stopped far from it: raise the alarm from here.
                if (s == Status.FAILED || npc.blockPosition().distSqr(bell) > 25.0) {
                    ring(ctx, false);
                    return Status.DONE;
                }
            }
            return Status.RUNNING;
        }

        @Override public void stop(Context ctx) {
            if (move != null) {
                try { move.stop(ctx); } catch (RuntimeException ignored) { }
                move = null;
            }
            // Covers interruption before arrival; after a normal DONE the latch makes this call a
            // no-op.
            if (!rung) ring(ctx, false); // interrupted mid-run: still sound it
            super.stop(ctx);
        }

        private void ring(Context ctx, boolean atBell) {
            // The latch is set before any work, so an exception swallowed below still counts as
            // rung and nothing is retried.
            if (rung) return;
            rung = true;
            ServerLevel level = ctx.level();
            NpcEntity npc = ctx.npc();
            try {
                // The physical bell is struck only when the guard arrived and the block is still a
                // bell; if attemptToRing refuses, the bell sound plays at volume 2.0 and pitch 1.0
                // instead.
                if (atBell && level.getBlockState(bell).getBlock() instanceof BellBlock b) {
                    npc.getLookControl().setLookAt(bell.getX() + 0.5, bell.getY() + 0.5,
                            bell.getZ() + 0.5, 30, 30);
                    npc.swing(InteractionHand.MAIN_HAND);
                    if (!b.attemptToRing(npc, level, bell, Direction.NORTH)) {
                        level.playSound(null, bell, SoundEvents.BELL_BLOCK,
                                SoundSource.BLOCKS, 2.0f, 1.0f);
                    }
                }
                GuardAlertSystem.soundAlarm(ctx.mgr(), level); // start the village's own alarm
                BellAlarm.tell(ctx.mgr(), level, npc, monsters,
                        BellAlarm.reveal(ctx.mgr(), level, bell));
                String at = bell.getX() + ", " + bell.getY() + ", " + bell.getZ();
                // Rechecked so the diary can separate three cases: rang at the bell, no bell at
                // the bell spot, or a bell that couldn't be reached.
                boolean isBell = level.getBlockState(bell).getBlock() instanceof BellBlock;
                ctx.brain().diary().log("GUARD " + monsters + " monsters in town: "
                        + (atBell && isBell ? "rang the bell at " + at
                        : !isBell ? "shouted the alarm (there's no bell at the village's bell"
                        + " spot, " + at + ")"
                        : "shouted the alarm (couldn't reach the bell at " + at + ")"));
            } catch (RuntimeException ignored) { }
        }
    }
}
