/*
 * Drives what one villager does while holding in a shelter room, with one instance per NPC.
 * beforeTick runs at the top of each hold tick, settled runs on each settled tick, and stop tears
 * the instance down. A static registry of settled instances lets villagers find chat partners in
 * the same room, and lets wallSpot skip tiles that are already occupied. The mode field is a small
 * state machine: idle ticks build up until a bard starts a music set, a night sleeper tries the
 * assigned bed or sits down, or two instances are paired with mirrored ConverseActivity objects.
 * Every external call is caught, so a failure falls back to idle.
 */
package net.zentetra.additions;

import com.alex.test.animation.VillagerAnimationState;
import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.ConverseActivity;
import com.alex.test.village.brain.GoHomeActivity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.bard.BardInstrument;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Life for villagers sheltering at home, decided by config: chatting with each other,
 *  bards playing their instruments for the others, and sleeping at night - in their
 *  assigned bed when it is in the room, else sitting against a wall or on the floor.
 *  Animations only, nothing is added to the room. Every branch is guarded so the
 *  shelter keeps working no matter what. */
public final class ShelterLife {

    /**
     * IDLE counts up idleFor, CHAT and BED drive the nested Activity, MUSIC counts down a set, and
     * SITTING_DOWN, SLEEPING and SITTING_UP follow each other in that order.
     */
    private enum Mode { IDLE, CHAT, MUSIC, BED, SITTING_DOWN, SLEEPING, SITTING_UP }

    /** Villagers settled in a shelter, by id: used to pair chats and to find free sleeping spots. */
    private static final Map<UUID, ShelterLife> SETTLED = new HashMap<>();

    private final NpcEntity npc;
    private Building room;
    private VillagerBrain brain;
    private Mode mode = Mode.IDLE;
    /**
     * Starting at Long.MIN_VALUE makes beforeTick treat a fresh instance as not carried forward
     * until settled has run once.
     */
    private long lastSettled = Long.MIN_VALUE;
    /**
     * Counts idle settled ticks. The negative values set after a chat (-200), a day music set
     * (-400) or getting up (-600) act as cooldowns: from -200 it takes 260 ticks to reach the 60
     * that idle needs.
     */
    private int idleFor;
    /**
     * Shared countdown for the music set and for the sit-down and get-up animations. While
     * SLEEPING it counts up instead, to refresh the loop.
     */
    private int timer;
    /**
     * Music sets played by this instance. It is never reset, so at night a bard stops playing
     * after two sets; it also rotates the instrument.
     */
    private int sets;
    private int beat;
    private int noteTimer;
    /**
     * Non-null only in CHAT or BED, and always released through endNested.
     */
    private Activity nested;
    private BardInstrument instrument;
    private boolean wall; // slept against a solid wall vs on the floor
    /**
     * Set only when sitting against a wall; holdFacing snaps the villager back onto it.
     */
    private net.minecraft.world.phys.Vec3 seat;
    private float yaw;

    public ShelterLife(NpcEntity npc) {
        this.npc = npc;
    }

    /** Runs at the top of the shelter hold: returns true while it is driving the trip to
     *  bed or the getting-up animation. Guarded. */
    public boolean beforeTick(Activity.Context ctx, boolean alarmed) {
        long now = ctx.level().getGameTime();
        // Any non-idle mode that was not carried forward by settled() within the last
        // tick is ended cleanly; BED and SITTING_UP are handled below.
        if (mode != Mode.IDLE && lastSettled < now - 1 && mode != Mode.BED && mode != Mode.SITTING_UP) {
            stand(ctx);
            return false;
        }
        // The bed trip continues only while the alarm lasts and the villager is inside the room.
        if (mode == Mode.BED) {
            if (alarmed && inside(ctx)) {
                lastSettled = now; // keep the gig alive through this hold
                try {
                    Activity.Status s = nested.tickOuter(ctx);
                    // Any status other than RUNNING, whether done or failed, ends the trip, but
                    // this tick still reports true.
                    if (s != Activity.Status.RUNNING) { endNested(ctx); mode = Mode.IDLE; }
                } catch (RuntimeException | LinkageError e) {
                    endNested(ctx); mode = Mode.IDLE; // fallback idle sheltering
                }
                return true;
            }
            // Alarm over or villager out of the room: the bed trip is dropped.
            endNested(ctx);
            mode = Mode.IDLE;
            return false;
        }
        if (!alarmed) {
            // Once the alarm is over, a sitting-down or sleeping villager gets up.
            if (mode == Mode.SLEEPING || mode == Mode.SITTING_DOWN) sitUp(ctx);
            // The getting-up animation plays out while the facing is held, then idle.
            if (mode == Mode.SITTING_UP) { holdFacing(); if (--timer <= 0) { npc.setAnimation(VillagerAnimationState.IDLE); mode = Mode.IDLE; return false; } return true; }
            // Any other gig, such as a chat or music, ends with the alarm.
            if (mode != Mode.IDLE) stand(ctx);
            return false;
        }
        // While the alarm lasts outside BED, the work happens in settled, so the hold runs as
        // usual.
        return false;
    }

    /** Runs each settled shelter tick: idle gets its chance, then the current mode ticks.
     *  Everything is wrapped so a failure ends the gig instead of the villager. */
    public void settled(Activity.Context ctx, Building home) {
        long now = ctx.level().getGameTime();
        // A change of room, including the first call when room is null, ends any gig, restarts the
        // idle count and allows one more bed try.
        if (room != home) { stand(ctx); room = home; idleFor = 0; bedTried = false; }
        brain = ctx.brain();
        lastSettled = now;
        // Registering on every tick also re-adds an instance that stop removed.
        SETTLED.put(npc.getNpcId(), this);
        if (now % 200 == 0) {
            // Every 200 game ticks, entries are pruned whose NPC is gone or that have not settled
            // for over 200 ticks; removeIf on values() removes them from the map itself.
            SETTLED.values().removeIf(l -> l.npc.isRemoved() || l.lastSettled < now - 200);
        }
        boolean night = VillagerBrain.isNight(ctx);
        switch (mode) {
            case IDLE -> idle(ctx, now, night);
            case CHAT -> {
                Activity.Status s;
                try { s = nested.tickOuter(ctx); } catch (RuntimeException | LinkageError e) { s = Activity.Status.FAILED; }
                // A finished chat sets idleFor to -200, so the next idle action waits 260 ticks.
                if (s != Activity.Status.RUNNING) { endNested(ctx); mode = Mode.IDLE; idleFor = -200; }
            }
            case MUSIC -> {
                // A set lasts 1200 ticks. By day idleFor goes to -400, so the next set waits 500
                // ticks; at night it goes to 0, letting sleep or a further set follow.
                if (--timer <= 0) { stopMusic(); mode = Mode.IDLE; idleFor = night ? 0 : -400; break; }
                VillagerAnimationState pose = instrument.standingAnimation();
                // The standing pose is re-applied only when it differs, and never when it is a
                // bongos pose.
                if (npc.getAnimation() != pose && !pose.isBongos()) npc.setAnimation(pose);
                if (--noteTimer <= 0) {
                    // The first note comes after 10 ticks and then one every 8; beat is
                    // post-incremented, so each note gets the next index.
                    noteTimer = 8;
                    // Guarded: a music failure must not cost the bard his shelter gig.
                    try {
                        com.alex.test.village.villagers.bard.behavior.BardMusic.playBeat(ctx.level(), npc,
                                beat++, ctx.brain().bardSkillLevel(), instrument, 0.6f);
                    } catch (RuntimeException | LinkageError ignored) { }
                }
            }
            case SITTING_DOWN -> {
                holdFacing();
                // Once the sit-down length has run out, the looping sleep pose takes over.
                if (--timer <= 0) { mode = Mode.SLEEPING; timer = 0; npc.setAnimation(sleepPose()); }
            }
            case SLEEPING -> {
                holdFacing();
                if (++timer >= 15) { timer = 0; npc.setAnimation(sleepPose()); } // keep the loop fresh
                if (!night) sitUp(ctx); // sleep must not outlast the night
            }
            case SITTING_UP -> {
                holdFacing();
                // Getting up sets idleFor to -600, a 660-tick wait before idle acts again.
                if (--timer <= 0) { npc.setAnimation(VillagerAnimationState.IDLE); mode = Mode.IDLE; idleFor = -600; }
            }
        }
    }

    /** Release the nested activity and the animation. Called when the hold ends. */
    public void stop(Activity.Context ctx) {
        // stand releases any nested activity. Removal from the registry takes this villager out of
        // chat pairing and taken(), and a null room makes the next settled call reset everything.
        stand(ctx);
        SETTLED.remove(npc.getNpcId());
        room = null;
    }

    private void idle(Activity.Context ctx, long now, boolean night) {
        // Nothing happens until 60 idle ticks have passed.
        if (++idleFor < 60) return;
        // A per-villager offset from 0 to 199, with floorMod keeping it non-negative, staggers
        // villagers in one room. For example, with an offset of 37, sleep starts at idleFor 137
        // and chats are tried when (now + 37) % 40 == 0.
        int hash = Math.floorMod(npc.getNpcId().hashCode(), 200);
        boolean bard = npc.getProfession() == Profession.BARD
                && Config.on(Config.SHELTER_MUSIC);
        // Bards play by day; at night only their first two sets.
        if (bard && (!night || sets < 2) && idleFor >= 100) { startMusic(ctx); return; }
        // Night is sleep time: the assigned bed if it is in this room, else sitting down.
        if (night && Config.on(Config.SHELTER_SLEEP) && idleFor >= 100 + hash) {
            // tryBed is tried once per room; when it declines, the villager sits down right away.
            if (!bedTried && tryBed(ctx)) return;  // heading to an assigned bed right away
            sitDown(ctx);
            return;
        }
        // A chat is attempted at most once every 40 ticks per villager, offset by the hash.
        if (Config.on(Config.SHELTER_CHAT) && idleFor >= 120 && (now + hash) % 40 == 0) tryChat(ctx);
    }

    /** Chat with the nearest idle villager sheltering in the same room and in sight. Guarded. */
    private void tryChat(Activity.Context ctx) {
        try {
            // This villager's own conversation cooldown must be over first.
            if (ctx.brain().conversationCooldownLeft() > 0) return;
            ShelterLife best = null; double bestD = Double.MAX_VALUE;
            for (ShelterLife other : SETTLED.values()) {
                // A partner must share the same room object, be idle for at least 60 ticks, be
                // alive, and have a brain with no cooldown.
                if (other == this || other.room != room || other.mode != Mode.IDLE
                        || other.idleFor < 60 || other.npc.isRemoved() || !other.npc.isAlive()
                        || other.brain == null || other.brain.conversationCooldownLeft() > 0) continue;
                double d = npc.distanceToSqr(other.npc);
                // The squared distances mean the partner is between 1 and 5 blocks away and in
                // sight.
                if (d < 1.0 || d > 25.0 || !npc.hasLineOfSight(other.npc)) continue;
                if (d < bestD) { bestD = d; best = other; }
            }
            // Even with a partner found, two attempts in three do nothing.
            if (best == null || ctx.level().random.nextInt(3) != 0) return;
            // Both sides get the same 200 to 399 ticks, so the chat ends for both together.
            int duration = 200 + ctx.level().random.nextInt(200);
            // This villager's activity gets true as its second argument and the partner's gets
            // false.
            this.nested = new ConverseActivity(best.npc, true, duration, false);
            best.nested = new ConverseActivity(npc, false, duration, false);
            this.mode = Mode.CHAT;
            // The partner's mode is set directly; its own settled call then ticks its nested
            // activity.
            best.mode = Mode.CHAT;
            FixLog.once("Sheltering villagers talk, sleep and play music");
        } catch (RuntimeException | LinkageError ignored) { this.nested = null; this.mode = Mode.IDLE; }
    }

    private void startMusic(Activity.Context ctx) {
        BardInstrument[] choice = { BardInstrument.VIOLIN, BardInstrument.FLUTE,
                BardInstrument.BASS, BardInstrument.GUITAR };
        // The instrument index is (hash + sets) mod 4, so each set moves to the next one: if hash
        // mod 4 is 1, set 0 is FLUTE and set 1 is BASS.
        instrument = choice[Math.floorMod(npc.getNpcId().hashCode() + sets, choice.length)];
        // sets is incremented after the choice, so the first set uses the hash alone.
        mode = Mode.MUSIC; timer = 1200; noteTimer = 10; sets++;
        npc.setAnimation(instrument.standingAnimation());
        diary(ctx, "SHELTER playing the " + instrument.name().toLowerCase() + " for the others while we wait");
        FixLog.once("Sheltering villagers talk, sleep and play music");
    }

    private void stopMusic() {
        npc.setAnimation(VillagerAnimationState.IDLE);
    }

    // The bed is tried once per room; after that the villager sits it out instead.
    private boolean bedTried;

    /** At night, heading to his assigned bed in this room is preferred over sleeping in place.
     *  Guarded every step: when nothing applies the caller's own sitting fallback runs. */
    private boolean tryBed(Activity.Context ctx) {
        // The flag is set before anything can throw, so a failure still counts as the one try.
        bedTried = true;
        try {
            // Only a bed whose building is this very room qualifies.
            if (room == null || room != ctx.mgr().getAssignedBedBuilding(ctx.model().npcId)) return false;
            BlockPos bed = ctx.mgr().getAssignedBed(ctx.model().npcId);
            if (bed == null || !room.isNearRoom(bed)) return false;
            // While mode is BED, beforeTick ticks this activity.
            nested = new GoHomeActivity(true);
            mode = Mode.BED;
            diary(ctx, "SHELTER sheltering at home: going to bed");
            FixLog.once("Sheltering villagers talk, sleep and play music");
            return true;
        } catch (RuntimeException | LinkageError ignored) { nested = null; return false; }
    }

    /** True while the villager stands in the shelter room. */
    private boolean inside(Activity.Context ctx) {
        return room != null && room.isNearRoom(npc.blockPosition());
    }

    private void sitDown(Activity.Context ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.level();
        BlockPos pos = npc.blockPosition();
        net.minecraft.core.Direction back = null;
        // The first horizontal direction with a wall wins.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            // Sturdy faces on both blocks make a wall to lean against.
            BlockPos w = pos.relative(d);
            // Both the adjacent block and the one above must present a sturdy face toward the
            // villager, which means a wall two blocks high.
            if (level.getBlockState(w).isFaceSturdy(level, w, d.getOpposite())
                    && level.getBlockState(w.above()).isFaceSturdy(level, w.above(), d.getOpposite())) {
                back = d; break;
            }
        }
        wall = back != null;
        // Against a wall the villager sits centred on his block, facing away from it.
        seat = wall ? new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, npc.getY(), pos.getZ() + 0.5) : null;
        if (wall) {
            net.minecraft.core.Direction away = back.getOpposite();
            // Yaw faces away from the wall using atan2(-x, z): a wall to the north gives away =
            // south (0, 1) and 0 degrees, and a wall to the west gives away = east (1, 0) and -90
            // degrees.
            yaw = (float) Math.toDegrees(Math.atan2(-away.getStepX(), away.getStepZ()));
        } else {
            // On the floor, the villager keeps his current facing.
            yaw = npc.getYRot();
        }
        mode = Mode.SITTING_DOWN;
        timer = wall ? 58 : 25; // sit-down animation length in ticks
        // The facing is pinned before the animation starts, so it plays at the chosen yaw.
        holdFacing();
        npc.setAnimation(wall ? VillagerAnimationState.WALL_SITDOWN
                : VillagerAnimationState.SITDOWN);
        diary(ctx, "SHELTER sleeping " + (wall ? "against the wall" : "on the floor")
                + " until it's safe");
        FixLog.once("Sheltering villagers talk, sleep and play music");
    }

    private void sitUp(Activity.Context ctx) {
        // Get-up animation length in ticks.
        mode = Mode.SITTING_UP;
        // The wall flag from sitDown picks the matching get-up animation.
        timer = wall ? 62 : 45;
        npc.setAnimation(wall ? VillagerAnimationState.WALL_SITUP
                : VillagerAnimationState.SITUP);
    }

    /** Looped sleep pose for the current spot. */
    private VillagerAnimationState sleepPose() {
        return wall ? VillagerAnimationState.WALL_SLEEP
                : VillagerAnimationState.SLEEP_SITTING_DOWN;
    }

    /** Pins the villager's facing and, against a wall, his seat for the whole rest. */
    private void holdFacing() {
        npc.setYRot(yaw);
        npc.setYHeadRot(yaw);
        if (seat != null) {
            double dx = npc.getX() - seat.x, dz = npc.getZ() - seat.z;
            // The villager is moved back only when he drifts more than 0.01 blocks horizontally,
            // and his Y is kept.
            if (dx * dx + dz * dz > 1.0E-4) npc.setPos(seat.x, npc.getY(), seat.z);
        }
    }

    /** End any seated gig: hand the animation back to the normal anim tick. */
    private void stand(Activity.Context ctx) {
        // Only CHAT and BED own a nested activity.
        if (mode == Mode.CHAT || mode == Mode.BED) endNested(ctx);
        // The animation is reset only when a gig was running, so an idle villager's animation is
        // left alone.
        if (mode != Mode.IDLE) npc.setAnimation(VillagerAnimationState.IDLE);
        mode = Mode.IDLE;
        seat = null;
        idleFor = 0;
    }

    private void endNested(Activity.Context ctx) {
        // The field is cleared before stop runs, so a throwing stop cannot leave a stale activity
        // behind.
        Activity a = nested; nested = null;
        if (a != null) { try { a.stop(ctx); } catch (RuntimeException | LinkageError ignored) { } }
    }

    /** With shelter life and night sleep on and at night, returns a random free spot in the
     *  building next to a sturdy wall, away from the door. Returns null otherwise or when
     *  there is none. Guarded. */
    public static BlockPos wallSpot(Activity.Context ctx, Building building) {
        if (!Config.on(Config.SHELTER_LIFE_ON) || !Config.on(Config.SHELTER_SLEEP)) return null;
        if (!VillagerBrain.isNight(ctx)) return null;
        try {
            net.minecraft.server.level.ServerLevel level = ctx.level();
            BlockPos door = building.getDoorPos();
            List<BlockPos> free = new ArrayList<>();
            for (BlockPos tile : building.getNavMeshBlocks()) {
                // Tiles within 2 blocks of the door (squared distance 4) are skipped.
                if (tile.distSqr(door) <= 4.0) continue; // keep off the doorway
                // Tiles where a registered villager now stands are skipped.
                if (taken(tile)) continue;
                boolean backed = false;
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    BlockPos w = tile.relative(d);
                    // One sturdy facing block is enough here, unlike the two-high check in
                    // sitDown.
                    if (level.getBlockState(w).isFaceSturdy(level, w, d.getOpposite())) { backed = true; break; }
                }
                if (backed) free.add(tile);
            }
            return free.isEmpty() ? null : free.get(ctx.npc().getRandom().nextInt(free.size()));
        } catch (RuntimeException | LinkageError ignored) { return null; }
    }

    private static boolean taken(BlockPos tile) {
        for (ShelterLife l : SETTLED.values()) {
            if (!l.npc.isRemoved() && l.npc.blockPosition().equals(tile)) return true;
        }
        return false;
    }

    private static void diary(Activity.Context ctx, String line) {
        // The line is prefixed with the diary timestamp, and a failure to log is ignored.
        try { ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + line); }
        catch (RuntimeException | LinkageError ignored) { }
    }
}
