/*
 * Runs idle work for builder villagers. Each call to tick either advances the villager's current
 * Job, or picks one job kind by priority rank, turn rotation and per-kind cool-down, and asks a
 * planner to build a Job for it. A Job is an ordered list of Steps: walks, follows, one-tick acts,
 * timed work and wrapped activities. Job.tick advances one step at a time, and a failed walk also
 * skips the step after it. Items gathered along the way sit in the job's WorkPack until finish()
 * puts them into Storage through VillageStock, or drops them at the villager's feet. Per-villager
 * scheduling State lives in a static map keyed by UUID.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.miner.behavior.MakeTorchesActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

/** Idle work for a builder: repair logged damage, carry dropped items to Storage, light dark spots,
 *  do road work, grow grass blocks and make leads.
 *
 *  <p>Each job is a fixed sequence of {@link Step}s ticked one after another from {@code tick}.</p> */
final class IdleBuilder {

    /** Job kinds, used as indices into the per-kind arrays. */
    private static final int REPAIR = 0, HAUL = 1, LIGHT = 2, PATH = 3, GRASS = 4, LEADS = 5, KINDS = 6;

    /**
     * RUN keeps the step current. DONE and FAIL both let Job.tick move to a later step; FAIL from
     * a walk also skips the step that follows it.
     */
    enum Res { RUN, DONE, FAIL }

    /** One beat of a job: walks somewhere, works, or makes a check. */
    interface Step {
        /**
         * Called once per tick while this step is the job's current one; the step keeps its own
         * progress in fields between calls.
         */
        Res tick(Activity.Context c);
        /** Clean up whatever the step left hanging (MoveActivity state, a lit block, ...). */
        default void stop(Activity.Context c) {}
        /** Steps that move the villager; when one fails, the step after it is skipped too. */
        default boolean isWalk() { return false; }
    }

    /**
     * Walks to a fixed block. It builds its MoveActivity lazily and drops it whenever the move
     * ends, so a later tick starts from scratch.
     */
    private static final class Walk implements Step {
        final BlockPos to;
        final double reach;
        MoveActivity m;
        Walk(BlockPos to, double reach) { this.to = to; this.reach = reach; }
        public boolean isWalk() { return true; }
        public Res tick(Activity.Context c) {
            // Already within reach: done.
            NpcEntity me = c.npc();
            // Reach is compared squared: reach 2.5 allows distSqr up to 6.25, so a villager 2
            // blocks east and 1 up (4 + 1 = 5) is done at once, without any move.
            if (me.blockPosition().distSqr(to) <= reach * reach) { stop(c); return Res.DONE; }
            // Built only on the first tick spent out of reach, then kept across ticks until the
            // move stops running.
            if (m == null) m = new MoveActivity(to, 0.55f);
            Activity.Status s = m.tickOuter(c);
            if (s == Activity.Status.RUNNING) return Res.RUN;
            // Releases the MoveActivity before reporting, so the next step starts with no move
            // left running.
            stop(c);
            // A move that ends without DONE still counts when it got within 5 blocks of the target.
            return (s == Activity.Status.DONE || c.npc().blockPosition().distSqr(to) <= 25)
                    ? Res.DONE : Res.FAIL;
        }
        public void stop(Activity.Context c) { if (m != null) { m.stop(c); m = null; } }
    }

    /** A walk to a target that may move: re-paths when it has moved on, and gives up after 1200 ticks
     *  or when the target is gone. */
    private static final class Follow implements Step {
        /**
         * Read again every tick. A null result means the target is gone, and the step fails.
         */
        final java.util.function.Supplier<BlockPos> where;
        final double reach;
        MoveActivity m;
        BlockPos aim;
        /**
         * Counts every tick of this step, including re-paths, so the 1200-tick limit covers the
         * whole follow.
         */
        int ticks;
        Follow(java.util.function.Supplier<BlockPos> where, double reach) { this.where = where; this.reach = reach; }
        public boolean isWalk() { return true; }
        public Res tick(Activity.Context c) {
            BlockPos to = where.get();
            // The counter is incremented before the comparison, so the step fails on its 1201st
            // tick.
            if (to == null || ++ticks > 1200) { stop(c); return Res.FAIL; }
            if (c.npc().blockPosition().distSqr(to) <= reach * reach) { stop(c); return Res.DONE; }
            // Re-path once the target has moved more than 3 blocks from where the move was aimed.
            if (m != null && aim != null && aim.distSqr(to) > 3 * 3) { m.stop(c); m = null; }
            if (m == null) { m = new MoveActivity(to, 0.55f); aim = to; }
            Activity.Status s = m.tickOuter(c);
            if (s == Activity.Status.RUNNING) return Res.RUN;
            m.stop(c); m = null;
            // Within 4 blocks counts as arrived; otherwise keep following unless the move failed.
            if (c.npc().blockPosition().distSqr(to) <= 4 * 4) return Res.DONE;
            // A finished move that neither got within 4 blocks nor FAILED returns RUN, so the next
            // tick builds a new MoveActivity toward the target's latest position.
            return s == Activity.Status.FAILED ? Res.FAIL : Res.RUN;
        }
        public void stop(Activity.Context c) { if (m != null) { m.stop(c); m = null; } }
    }

    /** Do the thing at the destination. Returns false to mark the step failed. */
    private record Act(java.util.function.Function<Activity.Context, Boolean> f) implements Step {
        /**
         * An act always finishes in the tick it is first reached; the swing is its only visible
         * motion.
         */
        public Res tick(Activity.Context c) {
            c.npc().swing(InteractionHand.MAIN_HAND);
            // The Boolean is unboxed here. A null result would throw, and IdleBuilder.tick then
            // treats the whole job as failed.
            return f.apply(c) ? Res.DONE : Res.FAIL;
        }
    }

    /** Run another {@link Activity} to its end as one step. */
    private static final class Run implements Step {
        /**
         * Ticked through tickOuter until it leaves RUNNING. Its stop is called when it ends and
         * again from Step.stop if the job is cut short.
         */
        final Activity a;
        Run(Activity a) { this.a = a; }
        public Res tick(Activity.Context c) {
            Activity.Status s = a.tickOuter(c);
            if (s == Activity.Status.RUNNING) return Res.RUN;
            // Stopped as soon as it has a result, so it clears its state before the job moves on.
            a.stop(c);
            return s == Activity.Status.DONE ? Res.DONE : Res.FAIL;
        }
        public void stop(Activity.Context c) { a.stop(c); }
    }

    /** Stand and work for a number of ticks, swinging every 10. Given a block, look at it and light it
     *  (if it has a lit state) while working. */
    private static final class Work implements Step {
        /**
         * Counts down to zero. For work(60) the swings land on left = 60, 50, 40, 30, 20 and 10,
         * six in all, and DONE comes on the 60th tick, when --left reaches 0.
         */
        int left;
        final BlockPos at; // look at + light this while it lasts, or null for a plain tool motion
        boolean lit;
        Work(int ticks, BlockPos at) { left = ticks; this.at = at; }
        public Res tick(Activity.Context c) {
            if (at != null) {
                c.npc().getLookControl().setLookAt(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 30, 30);
                // light returns true only if this call switched the block on, so lit is set only
                // for blocks that were unlit before. stop therefore only puts out what this step
                // lit.
                if (!lit) lit = light(c.level(), at, true);
            }
            if (left % 10 == 0) c.npc().swing(InteractionHand.MAIN_HAND);
            if (--left > 0) return Res.RUN;
            stop(c);
            return Res.DONE;
        }
        // Put out what this step lit.
        public void stop(Activity.Context c) { if (lit) { light(c.level(), at, false); lit = false; } }

        /**
         * Returns whether this call switched the block on. Putting a block out always returns
         * false, which clears the caller's lit flag.
         */
        private static boolean light(net.minecraft.server.level.ServerLevel level, BlockPos p, boolean on) {
            try {
                BlockState s = level.getBlockState(p);
                if (!s.hasProperty(BlockStateProperties.LIT)) return false;  // not ours to toggle
                if (on && s.getValue(BlockStateProperties.LIT)) return false; // was already lit
                // Don't put out a furnace that still has something in its first slot.
                if (!on && level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity f
                        && !f.getItem(0).isEmpty()) return false;
                // Changes only the LIT value and keeps the rest of the state; the flags send the
                // change to clients and notify neighbouring blocks.
                level.setBlock(p, s.setValue(BlockStateProperties.LIT, on), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                return on;
            } catch (RuntimeException ignored) { return false; }
        }
    }

    /** One job: its steps, the index of the current one, and everything it carries. */
    static final class Job {
        /**
         * Label that goes into the villager's diary and into finish()'s Storage log line.
         */
        final String what;
        final List<Step> steps = new ArrayList<>();
        /** What the villager is holding for this job. */
        final WorkPack carried = new WorkPack();
        /** Filled in each tick from the ticking context, so {@link #add} and {@link #use} can reach
         *  the villager from inside a step that only sees the {@link Activity.Context}. */
        NpcEntity npc;
        /**
         * Only ever increases. Once it is past the last step, tick returns DONE.
         */
        int stepIndex;
        /** Called when a walk step fails to reach its target; the job then skips that walk and the
         *  step after it. */
        Consumer<Activity.Context> walkFailed;
        /**
         * The builder methods return this, so the planners chain steps; steps run in the order
         * they were added.
         */
        Job(String what) { this.what = what; }
        Job walk(BlockPos to, double reach) { steps.add(new Walk(to, reach)); return this; }
        /** Walk within {@code reach} of a target that may move. */
        Job follow(java.util.function.Supplier<BlockPos> where, double reach) { steps.add(new Follow(where, reach)); return this; }
        Job act(java.util.function.Function<Activity.Context, Boolean> f) { steps.add(new Act(f)); return this; }
        Job work(int ticks) { steps.add(new Work(ticks, null)); return this; }
        Job work(int ticks, BlockPos at) { steps.add(new Work(ticks, at)); return this; }

        /**
         * Ticks only the current step. Whatever that step reports, the job itself returns RUN, and
         * it reports DONE only on the call after its index passes the end.
         */
        Res tick(Activity.Context c) {
            // Refreshed before any step runs, so add and use inside act lambdas reach the current
            // entity.
            this.npc = c.npc();
            if (stepIndex >= steps.size()) return Res.DONE;
            Step s = steps.get(stepIndex);
            Res r = s.tick(c);
            if (r == Res.RUN) return Res.RUN;
            // The hook runs only for walk steps; its exceptions are swallowed so it cannot stop
            // the job.
            if (r == Res.FAIL && s.isWalk() && walkFailed != null) {
                try { walkFailed.accept(c); } catch (RuntimeException ignored) {}
            }
            // A failed walk skips the step after it too (the act that needed the walk).
            stepIndex += (r == Res.FAIL && s.isWalk()) ? 2 : 1;
            return Res.RUN; // next step on the next tick
        }

        /** Add a stack to what the villager carries. */
        void add(ItemStack s) { carried.add(npc, s); }
        /** How many of an item the villager carries. */
        int carrying(Item item) { return carried.count(npc, item); }
        /** Spend one carried unit (placing a block). Returns false if none were carried. */
        boolean use(Item item) { return !carried.take(npc, item, 1).isEmpty(); }
        /** Whether nothing is carried. */
        boolean isEmpty() { return carried.isEmpty(npc); }
    }

    /**
     * Scheduling data for one villager, kept between calls of tick.
     */
    private static final class State {
        Job job;
        Activity.Context ctx;       // kept so stopAll() can put the haul away
        boolean inspectNext;        // skip planning once after a job ends
        /**
         * Absolute game times, indexed by the job kind constants. A kind is skipped while the
         * current game time is below its entry.
         */
        final long[] next = new long[KINDS]; // per-kind game time it may next be considered
        int turn;                   // round-robin start so one job kind can't starve the rest
    }
    /**
     * Shared by every villager and created lazily in tick. stop and stopAll read it, but never
     * create entries.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    /** Run the idle work for one villager; true if a job was started or is in progress. */
    static boolean tick(Activity.Context ctx) {
        // Entries of other villagers that died are wound up and dropped from the map; one that is
        // only unloaded keeps its job for when it comes back.
        UUID self = ctx.npc().getUUID();
        states.entrySet().removeIf(en -> !en.getKey().equals(self) && en.getValue().ctx != null
                && en.getValue().ctx.npc().isDeadOrDying() && windUp(en.getValue()));
        // The master switch is checked before any state exists, so a switched-off builder gets no
        // map entry.
        if (!Config.on(Config.IDLE_ON)) return false;
        State st = states.computeIfAbsent(ctx.npc().getUUID(), k -> new State());
        // Refreshed on every call, so stopAll finishes jobs with the latest context.
        st.ctx = ctx;

        if (st.job != null) {
            Res r;
            try {
                // A job that throws is handled like one that failed, so finish still runs and its
                // carried items are not lost.
                r = st.job.tick(ctx);
            } catch (RuntimeException e) {
                Log.throttled("Idle builder job failed: " + e);
                r = Res.FAIL;
            }
            if (r == Res.RUN) return true;
            // Runs for DONE and FAIL alike: whatever the job still carries goes to Storage or to
            // the ground.
            finish(ctx, st.job);
            st.job = null;
            // Give the next tick back to the brain before planning another job.
            st.inspectNext = true;
            // The tick on which a job ends still returns true, so the caller sees idle work in
            // progress.
            return true;
        }

        // Returns false exactly once after a job ends, then clears the flag so the next call plans
        // again.
        if (st.inspectNext) { st.inspectNext = false; return false; }

        long now = ctx.level().getGameTime();
        int[] prio = priorities(ctx);
        // At most one job per call, in priority order: rank 1 before rank 2, and a kind at 0 is never
        // started. Kinds sharing a rank rotate through st.turn.
        for (int rank = 1; rank <= 5; rank++) {
            for (int k = 0; k < KINDS; k++) {
                // Rotation example: with turn = 2 the kinds are visited in the order 2, 3, 4, 5,
                // 0, 1.
                int kind = (st.turn + k) % KINDS;
                if (prio[kind] != rank) continue;
                // Disabled kinds and kinds still cooling down are skipped without touching their
                // cool-down.
                if (!enabled(kind) || now < st.next[kind]) continue;
                Job j;
                try { j = plan(kind, ctx); } catch (RuntimeException e) {
                    Log.throttled("Idle builder couldn't plan: " + e); j = null;
                }
                if (j != null) {
                    // May become 6, which % KINDS turns back into 0, so the kind after the one
                    // just started is tried first next time.
                    st.turn = kind + 1;
                    // Counted from when the job starts. Since no planning happens while a job
                    // runs, this only delays the kind if the job is over in under 100 ticks.
                    st.next[kind] = now + 100; // re-check soon once this one is done
                    st.job = j;
                    try { ctx.brain().diary().log("BUILDER idle job: " + j.what); }
                    catch (RuntimeException ignored) {}
                    return true;
                }
                // A planner that returns null or throws puts that kind off for 600 ticks. The loop
                // goes on to the remaining kinds, lower ranks included, in the same call.
                st.next[kind] = now + 600;  // nothing to do right now -> try again a bit later
            }
        }
        return false;
    }

    /** Stops a dead villager's job and puts its carried items away, as stop does; always true. */
    private static boolean windUp(State st) {
        try { stop(st.ctx); }
        catch (RuntimeException e) { Log.info("Idle Builder: couldn't put away what it carried: " + e); }
        return true;
    }

    /** The activity was cut short: stop the job's steps and put the carried items away. */
    static void stop(Activity.Context ctx) {
        // No state, or no job in progress, means there is nothing to stop or put away.
        State st = states.get(ctx.npc().getUUID());
        if (st == null || st.job == null) return;
        // Every step's stop is called, not just the current one's, so a Work step that lit a block
        // earlier still puts it out.
        for (Step s : st.job.steps) s.stop(ctx); // stop any in-flight MoveActivity / lit block
        finish(ctx, st.job);
        st.job = null;
    }

    /** Put everything the job carries into Storage; what Storage won't take is dropped at the
     *  villager's feet. Logs what went where. */
    private static void finish(Activity.Context ctx, Job job) {
        List<String> stored = new ArrayList<>(), dropped = new ArrayList<>();
        // Points the job at the current entity, as Job.tick does.
        job.npc = ctx.npc();
        for (ItemStack s : job.carried.drain(ctx.npc())) {
            if (s.isEmpty()) continue;
            String what = s.getCount() + "x " + s.getHoverName().getString();
            // Returns what Storage did not accept; an empty stack means the whole stack went in.
            ItemStack left = VillageStock.put(ctx.level(), ctx.mgr(), s);
            if (left.isEmpty()) { stored.add(what); continue; }
            ctx.npc().spawnAtLocation(left);
            // Example: 64 cobblestone of which Storage takes 40 leaves 24, logged as "24x
            // Cobblestone (the rest)". If none was taken, the count matches and no suffix is
            // added.
            dropped.add(left.getCount() + "x " + left.getHoverName().getString()
                    + (left.getCount() == s.getCount() ? "" : " (the rest)"));
        }
        // Nothing is logged when the job carried nothing.
        if (!stored.isEmpty() || !dropped.isEmpty()) {
            Log.info("Idle Builder " + ctx.npc().getName().getString() + " (" + job.what + "): "
                    + (stored.isEmpty() ? "" : "into Storage " + String.join(", ", stored))
                    + (dropped.isEmpty() ? ""
                       : (stored.isEmpty() ? "" : "; ") + "left at its feet (Storage full or refused) "
                                   + String.join(", ", dropped)));
        }
    }

    /** Put away what every in-flight job carries; jobs carrying nothing are left alone. */
    static void stopAll() {
        for (State st : states.values()) {
            if (st.job == null || st.ctx == null) continue;
            // Jobs carrying nothing keep running; their State is left as it is.
            if (st.job.carried.isEmpty(st.ctx.npc())) continue; // nothing carried -> nothing to put away
            try { finish(st.ctx, st.job); }
            catch (RuntimeException e) { Log.info("Idle Builder: couldn't put away what it carried: " + e); }
            // Only jobs whose items were put away are dropped, so that villager's next tick starts
            // planning anew.
            st.job = null;
        }
    }

    /**
     * Indexed by the job kind constants: repair 0, haul 1, light 2, paths 3, grass 4, leads 5.
     */
    private static final String[] PRIO_IDS = {"repair", "haul", "light", "paths", "grass", "leads", "roads"};

    /** The effective 0-5 priority per job kind: the villager's own setting when it doesn't follow the
     *  village, else the village's builder setting. */
    private static int[] priorities(Activity.Context ctx) {
        int[] p = new int[KINDS];
        // The row defaults to following the village, so the villager's own priorities apply only
        // when that row is explicitly false.
        boolean own = !MenuExpanderBridge.rowBool(ctx.npc(), "additions.follow_village", true);
        for (int k = 0; k < KINDS; k++) {
            // A missing setting counts as 3.
            int v = own
                ? MenuExpanderBridge.rowInt(ctx.npc(), "additions.prio_" + PRIO_IDS[k], 3)
                : MenuExpanderBridge.villageInt(ctx.mgr(), "additions.builder_prio_" + PRIO_IDS[k], 3);
            // Clamped to 0..5: a stored -2 becomes 0, meaning the kind is never started, and a 9
            // becomes 5.
            p[k] = Math.max(0, Math.min(5, v));
        }
        return p;
    }

    /** The config switch per job kind. */
    private static boolean enabled(int kind) {
        // GRASS and any other index fall to the default branch.
        return switch (kind) {
            case REPAIR -> Config.on(Config.IDLE_REPAIR);
            case HAUL -> Config.on(Config.IDLE_HAUL);
            case LIGHT -> Config.on(Config.IDLE_LIGHT);
            case PATH -> Config.on(Config.IDLE_PATHS);
            case LEADS -> Config.on(Config.LEADS_MAKE);
            default -> Config.on(Config.IDLE_GRASS);
        };
    }

    private static Job plan(int kind, Activity.Context ctx) {
        // Without a Storage door no planner is called at all.
        BlockPos door = VillageStock.door(ctx.mgr());  // no Storage door, no job
        if (door == null) return null;
        return switch (kind) {
            case REPAIR -> repair(ctx, door);
            case HAUL -> haul(ctx, door);
            case LIGHT -> light(ctx, door);
            case PATH -> paths(ctx, door);
            case LEADS -> leads(ctx, door);
            default -> grass(ctx, door);
        };
    }

    /** Craft leads from Storage's string and slime balls (4 string + 1 slime ball -> 2 leads) up to
     *  the configured stock, if anyone in the village uses leads. */
    private static Job leads(Activity.Context ctx, BlockPos door) {
        net.minecraft.server.level.ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        // Without anyone using leads, no leads are made, however low the stock.
        if (!Ranching.hasLeadUser(mgr)) return null;            // nobody to give one to, do not stockpile
        int have = Ranching.leadsInStorage(level, mgr);
        int want = Config.LEADS_STOCK.get();
        if (have >= want) return null;
        // Example: want 8, have 3 gives (5 + 1) / 2 = 3 batches, or 6 leads. With 10 string (2
        // batches) and 1 slime ball, it drops to 1 batch.
        int batches = Math.min((want - have + 1) / 2,           // leads needed, 2 per craft
                Math.min(VillageStock.count(level, mgr, net.minecraft.world.item.Items.STRING) / 4,
                         VillageStock.count(level, mgr, net.minecraft.world.item.Items.SLIME_BALL)));
        if (batches <= 0) return null;
        Job job = new Job("making " + (batches * 2) + " lead(s)");
        // Materials are taken only once the villager reaches the door, so the amounts can differ
        // from those counted at planning.
        job.walk(door, 2.5).act(c -> {
            ItemStack string = VillageStock.take(level, mgr, net.minecraft.world.item.Items.STRING, batches * 4);
            ItemStack slime = VillageStock.take(level, mgr, net.minecraft.world.item.Items.SLIME_BALL, batches);
            // Recomputed from what take actually returned. With 7 string and 2 slime balls, made
            // is 1, leaving 3 string and 1 slime ball.
            int made = Math.min(string.getCount() / 4, slime.getCount());
            string.shrink(made * 4);
            slime.shrink(made);
            // Leftover materials ride along in the job, and finish() puts them back into Storage.
            if (!string.isEmpty()) job.add(string);
            if (!slime.isEmpty()) job.add(slime);
            if (made > 0) job.add(new ItemStack(net.minecraft.world.item.Items.LEAD, made * 2));
            return made > 0;
        }).work(60);
        return job;
    }

    // --- repair -------------------------------------------------------

    /** Whether a block may be rebuilt for cobblestone: plain, common blocks only -- no block entities,
     *  beds, ores, storage blocks or unbreakable blocks. */
    private static boolean cobblePays(BlockState s) {
        // Block entities and beds are refused first; so is a block with no item form.
        if (s.hasBlockEntity() || s.is(BlockTags.BEDS)) return false;
        net.minecraft.world.item.Item it = s.getBlock().asItem();
        if (it == net.minecraft.world.item.Items.AIR) return false;
        if (s.is(Tags.Blocks.ORES) || s.is(Tags.Blocks.STORAGE_BLOCKS)) return false;
        if (s.getBlock().defaultDestroyTime() < 0f) return false; // unbreakable
        // Only blocks whose item has COMMON rarity qualify.
        return new ItemStack(it).getRarity() == net.minecraft.world.item.Rarity.COMMON;
    }

    /**
     * The item a logged state is rebuilt from, as RepairLog maps it. AIR means there is no such
     * item, and the entry is dropped.
     */
    private static net.minecraft.world.item.Item material(BlockState s) { return RepairLog.standIn(s); }

    /**
     * Chooses up to 12 loaded log entries the village can pay for, then plans one trip to Storage
     * for the materials followed by a walk and a placing for each entry.
     */
    private static Job repair(Activity.Context ctx, BlockPos door) {
        net.minecraft.server.level.ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        RepairLog log = RepairLog.get(level);
        // Entries in unloaded chunks are skipped and kept for later; loaded entries that need no
        // repair any more are cleared from the log here.
        List<RepairLog.Entry> todo = new ArrayList<>();
        java.util.Set<RepairLog.Entry> paid = new java.util.HashSet<>();   // entries paid for in cobblestone
        Map<net.minecraft.world.item.Item, Integer> stock = new HashMap<>();
        for (RepairLog.Entry e : log.forVillage(level, mgr.getVillageId())) {
            // Entries in unloaded chunks are left in the log for a later job.
            if (!level.isLoaded(e.pos())) continue;
            BlockState s = e.state();
            // Upper door halves and bed heads are placed along with their other half, so their own
            // entries are dropped.
            boolean secondHalf = (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                      && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER)
                      || (s.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                      && s.getValue(net.minecraft.world.level.block.BedBlock.PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD);
            net.minecraft.world.item.Item item = material(s);
            // Dropped for good when it is a second half, has no item, or its spot now holds a
            // block that cannot be replaced.
            if (secondHalf || item == net.minecraft.world.item.Items.AIR
                    || !level.getBlockState(e.pos()).canBeReplaced()) {
                log.done(e);
                continue;
            }
            // Storage is counted once per item and then debited locally. With two logged oak
            // planks and 1 in Storage, the first entry takes it and the second falls through to
            // the cobblestone branch.
            int have = stock.computeIfAbsent(item, it -> VillageStock.count(level, mgr, it));
            if (have > 0) { stock.put(item, have - 1); todo.add(e); }
            else {
                // Without the block itself, plain blocks can be rebuilt for REPAIR_COBBLE cobblestone.
                int cost = Config.REPAIR_COBBLE.get();
                // A cost of zero or less turns the cobblestone option off.
                if (cost <= 0 || !cobblePays(s)) continue;
                int cob = stock.computeIfAbsent(net.minecraft.world.item.Items.COBBLESTONE,
                        it -> VillageStock.count(level, mgr, it));
                // Example: cost 2 with 5 cobblestone pays for two entries (5, then 3, then 1), and
                // the third is skipped.
                if (cob < cost) continue;
                stock.put(net.minecraft.world.item.Items.COBBLESTONE, cob - cost);
                todo.add(e);
                paid.add(e);
            }
            // The break leaves later log entries for a later job.
            if (todo.size() >= 12) break;
        }
        if (todo.isEmpty()) return null;

        // Nearest first: the walk is the expensive part, not the placing.
        BlockPos from = ctx.npc().blockPosition();
        // Which entries are chosen follows log order; only the order of visiting follows distance.
        todo.sort(Comparator.comparingDouble(e -> e.pos().distSqr(from)));

        Job job = new Job("repairing " + todo.size() + " block(s)");
        // One stop at Storage for the lot, then out to the damage.
        job.walk(door, 2.5).act(c -> {
            Map<net.minecraft.world.item.Item, Integer> need = new HashMap<>();
            // Totals per item. Three cobblestone-paid entries at cost 2 need 6 cobblestone; two
            // oak log entries need 2 logs.
            for (RepairLog.Entry e : todo) if (paid.contains(e)) need.merge(net.minecraft.world.item.Items.COBBLESTONE,
                  Config.REPAIR_COBBLE.get(), Integer::sum); else need.merge(material(e.state()), 1, Integer::sum);
            need.forEach((type, n) -> {
                ItemStack got = VillageStock.take(level, mgr, type, n);
                // Whatever take returns is carried, and any shortfall shows up later as a failed
                // use.
                if (!got.isEmpty()) job.add(got);                        // short mats -> those placings fail
            });
            return true;
        });
        for (RepairLog.Entry e : todo) {
            job.walk(e.pos(), 4).act(c -> {
                // A spot that is already filled is cleared from the log and counts as done.
                if (!level.getBlockState(e.pos()).canBeReplaced()) { log.done(e); return true; } // fixed meanwhile / occupied now
                if (paid.contains(e)) {        // rebuilt in cobblestone: spend the cobblestone it costs
                    // Spends one unit at a time and fails at the first missing unit; units already
                    // spent in this loop are not handed back.
                    for (int k = 0; k < Config.REPAIR_COBBLE.get(); k++) if (!job.use(net.minecraft.world.item.Items.COBBLESTONE)) return false;
                } else if (!job.use(material(e.state()))) return false;
                // The entry is cleared only after the block is placed, so a failed placing leaves
                // it in the log.
                place(level, e.pos(), e.state());
                log.done(e);
                return true;
            });
        }
        return job;
    }

    /** Place a block, with its upper door half or bed head where there is room, and play its place
     *  sound. */
    static void place(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState s) {
        // The given state always goes in at pos. The extra halves below are added only where their
        // spot is replaceable.
        level.setBlock(pos, s, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && level.getBlockState(pos.above()).canBeReplaced()) {
            // The upper half is copied from s with DOUBLE_BLOCK_HALF set to UPPER, so it matches
            // the lower half in every other property.
            level.setBlock(pos.above(), s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                    Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
        if (s.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            // The head goes one block in the bed's FACING direction from the placed foot.
            BlockPos head = pos.relative(s.getValue(net.minecraft.world.level.block.BedBlock.FACING));
            if (level.getBlockState(head).canBeReplaced()) level.setBlock(head,
                    s.setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD),
                    Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
        net.minecraft.world.level.block.SoundType sound = s.getSoundType();
        // A null player sends the sound to every nearby player.
        level.playSound(null, pos, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                1.0f, sound.getPitch());
    }

    // --- haul -----------------------------------------------------------

    /** Pick up items that have lain in town for over 1200 ticks, up to six per job, and bring them
     *  to Storage. */
    private static Job haul(Activity.Context ctx, BlockPos door) {
        // Picks up to six old, dropped items that are inside the village and near a door or the
        // bell, nearest first, then walks to the door and stores the haul.
        net.minecraft.server.level.ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        net.minecraft.world.phys.AABB box = mgr.borderBounds();
        if (box == null) return null;
        // The border box is stretched 48 blocks up and down, so items far above or below the
        // village's own bounds are still found.
        List<net.minecraft.world.entity.item.ItemEntity> items = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                box.inflate(0, 48, 0), e -> e.isAlive() && e.getAge() > 1200 && !e.hasPickUpDelay()
                        && !PlayerDrops.isPlayers(e)             // leave players' drops alone
                        && mgr.contains(e.blockPosition()) && inTown(mgr, e.blockPosition()));
        if (items.isEmpty()) return null;
        BlockPos from = ctx.npc().blockPosition();
        // Sorted before the cut to six, so the six nearest items are taken.
        items.sort(Comparator.comparingDouble(e -> e.blockPosition().distSqr(from)));
        // Example: 9 matching items gives "picking up 6 dropped item(s)", with six walk and act
        // pairs followed by the trip to the door.
        Job job = new Job("picking up " + Math.min(6, items.size()) + " dropped item(s)");
        for (var it : items.subList(0, Math.min(6, items.size()))) {
            // The walk target is the item's position when planned; the act only checks that the
            // item still exists, not where it lies.
            job.walk(it.blockPosition(), 2).act(c -> {
                if (!it.isAlive()) return true; // gone meanwhile
                // The stack is copied before the entity is discarded, so the job keeps the items.
                job.add(it.getItem().copy());
                it.discard();
                return true;
            });
        }
        // Stores the haul at the door inside the job. If this last walk fails, the act is skipped
        // and the finish at job end still handles the items.
        job.walk(door, 2.5).act(c -> { finish(c, job); return true; }); // store the haul
        return job;
    }

    // --- light ----------------------------------------------------------

    private static boolean dark(net.minecraft.server.level.ServerLevel level, BlockPos p) {
        // Only block light is checked; sky light is ignored.
        return level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, p) == 0;
    }

    /** Within IDLE_REACH of a building's door or of the bell. */
    static boolean inTown(VillageManager mgr, BlockPos p) {
        // Squared distances use double: r = 50000 gives 2.5e9, which would overflow as int * int.
        int r = Config.IDLE_REACH.get();
        try {
            for (Building b : mgr.getBuildings()) {
                BlockPos d = b.getDoorPos();
                if (d != null && d.distSqr(p) <= (double) r * r) return true;
            }
            BlockPos bell = mgr.getBellPos();
            return bell != null && bell.distSqr(p) <= (double) r * r;
        } catch (RuntimeException e) {
            // If the buildings or bell cannot be read, the spot counts as in town.
            return true; // buildings that can't be read don't rule the spot out
        }
    }

    /** In, on, or right beside a building's room. */
    static boolean nearBuilding(VillageManager mgr, BlockPos p) {
        try {
            for (Building b : mgr.getBuildings()) {
                net.minecraft.world.phys.AABB r = b.roomBox();
                // The room box grows 1 block sideways and 8 up and down, and the block's centre is
                // tested against it.
                if (r != null && r.inflate(1, 8, 1).contains(p.getCenter())) return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Job light(Activity.Context ctx, BlockPos door) {
        net.minecraft.server.level.ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        // Counts every torch in Storage, for the trim below and the choice to make torches.
        int torches = VillageStock.count(level, mgr, i -> i == net.minecraft.world.item.Items.TORCH, true);
        net.minecraft.world.phys.AABB box = mgr.borderBounds();
        if (box == null) return null;
        List<BlockPos> spots = new ArrayList<>();
        net.minecraft.util.RandomSource r = level.random;
        // Samples up to 96 random columns inside the border box and stops once 4 spots are found.
        for (int tries = 0; tries < 96 && spots.size() < 4; tries++) {
            int x = (int) Math.floor(box.minX + r.nextDouble() * (box.maxX - box.minX));
            int z = (int) Math.floor(box.minZ + r.nextDouble() * (box.maxZ - box.minZ));
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // The heightmap position is the first block above the top motion-blocking, non-leaf
            // block, so p is the cell a torch would stand in.
            BlockPos p = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (!mgr.contains(p) || !inTown(mgr, p)) continue;   // inside the village AND near a door or the bell
            if (!level.getBlockState(p).isAir() || !dark(level, p)) continue;
            if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) continue;
            if (!level.getFluidState(p.below()).isEmpty()) continue;
            // Not in or beside a building.
            if (nearBuilding(mgr, p)) continue;
            // Compared squared: a candidate closer than 10 blocks to a chosen spot (distSqr under
            // 100) is rejected.
            if (spots.stream().anyMatch(s -> s.distSqr(p) < 10 * 10)) continue; // spread the spots out
            spots.add(p);
        }
        if (spots.isEmpty()) return null;
        // No torches in Storage: make some instead.
        if (torches == 0) return makeTorches(ctx);
        while (spots.size() > torches) spots.remove(spots.size() - 1);
        BlockPos from = ctx.npc().blockPosition();
        spots.sort(Comparator.comparingDouble(p -> p.distSqr(from)));

        Job job = new Job("lighting " + spots.size() + " dark spot(s)");
        job.walk(door, 2.5).act(c -> {
            // One torch per spot.
            ItemStack got = VillageStock.take(level, mgr, (net.minecraft.world.item.Item i) -> i == net.minecraft.world.item.Items.TORCH, spots.size());
            if (!got.isEmpty()) job.add(got);
            return true;
        });
        for (BlockPos p : spots) {
            job.walk(p, 3.5).act(c -> {
                // Recheck on arrival: the spot may have been lit or built on meanwhile.
                if (!level.getBlockState(p).isAir() || !dark(level, p)
                        || !net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState().canSurvive(level, p)) return true;
                // With no torch left to spend, the act fails and that spot stays unlit.
                if (!job.use(net.minecraft.world.item.Items.TORCH)) return false;
                place(level, p, net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
                return true;
            });
        }
        return job;
    }

    // --- make torches ----------------------------------------------------

    private static final java.util.Set<net.minecraft.world.item.Item> TORCH_MAKINGS = java.util.Set.of(
            net.minecraft.world.item.Items.TORCH, net.minecraft.world.item.Items.CHARCOAL,
            net.minecraft.world.item.Items.STICK, net.minecraft.world.item.Items.OAK_PLANKS);

    /** Run the miner's {@link MakeTorchesActivity}, then carry the torches and leftover makings to
     *  Storage. Gated behind {@link Config#IDLE_MAKE_TORCHES}. */
    private static Job makeTorches(Activity.Context ctx) {
        // The config switch is checked first; when it is off, no job is returned.
        if (!Config.on(Config.IDLE_MAKE_TORCHES)) return null;
        // Built before the canRun check, so it is not used when that check fails.
        MakeTorchesActivity make = new MakeTorchesActivity(false);
        if (!MakeTorchesActivity.canRun(ctx, false)) return null;
        Job job = new Job("making torches from charcoal");
        // The whole activity runs as one step. Its failure does not skip the act after it, since
        // Run is not a walk.
        job.steps.add(new Run(make));
        // Move torches and makings from the villager's inventory into the job's carried items, so
        // finish() puts them into Storage.
        job.act(c -> {
            InventoryManager inv = c.npc().getInventory();
            // Only the first 27 inventory slots are scanned.
            for (int i = 0; i < 27; i++) {
                ItemStack s = inv.getSlot(i);
                if (s.isEmpty() || !TORCH_MAKINGS.contains(s.getItem()) || !inv.mayUse(s)) continue;
                ItemStack moved = s.copy();
                // The whole slot is removed from the inventory and its copy goes into the job, so
                // finish() stores it.
                inv.reduceSlot(i, moved.getCount());
                job.add(moved);
            }
            return true;
        });
        return job;
    }

    // --- paths -----------------------------------------------------------

    private static boolean pathable(BlockState s) {
        // The natural ground kinds that may be turned into road.
        return s.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                || s.is(net.minecraft.world.level.block.Blocks.DIRT)
                || s.is(net.minecraft.world.level.block.Blocks.COARSE_DIRT)
                || s.is(net.minecraft.world.level.block.Blocks.PODZOL)
                || s.is(net.minecraft.world.level.block.Blocks.MYCELIUM)
                || s.is(net.minecraft.world.level.block.Blocks.ROOTED_DIRT);
    }

    /** Nothing solid above: air, or a replaceable block without fluid or block entity. */
    private static boolean clearAbove(net.minecraft.server.level.ServerLevel level, BlockPos p) {
        BlockState up = level.getBlockState(p.above());
        // A fluid or a block entity in the block above counts as not clear, even if the block
        // itself can be replaced.
        return up.isAir() || (up.canBeReplaced() && up.getFluidState().isEmpty() && !up.hasBlockEntity());
    }

    /** Road work along the village's recorded routes: natural ground becomes Config.IDLE_PATH_MATERIAL
     *  (dirt path by default), and holes over solid ground are filled. Up to 16 blocks per job, as far
     *  as Storage's material reaches. */
    private static Job paths(Activity.Context ctx, BlockPos door) {
        net.minecraft.server.level.ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        // The route is a set of packed block positions, unpacked with BlockPos.of.
        java.util.Set<Long> route = PathRoutes.cells(level, mgr);
        if (route.isEmpty()) return null;
        Config.PathMaterial mat;
        // An IllegalStateException while reading the setting falls back to dirt path.
        try { mat = Config.IDLE_PATH_MATERIAL.get(); }
        catch (IllegalStateException e) { mat = Config.PathMaterial.DIRT_PATH; }
        // DIRT_PATH, and any value not listed, build dirt path.
        Block road = switch (mat) {
            default -> net.minecraft.world.level.block.Blocks.DIRT_PATH;
            case GRAVEL -> net.minecraft.world.level.block.Blocks.GRAVEL;
            case COBBLESTONE -> net.minecraft.world.level.block.Blocks.COBBLESTONE;
        };
        Roads.Tier want = Roads.tier(road);
        // Null means dirt path, whose conversions cost nothing; gravel and cobblestone consume
        // their own item.
        net.minecraft.world.item.Item uses = road == net.minecraft.world.level.block.Blocks.DIRT_PATH
                ? null : road.asItem();
        List<BlockPos> convert = new ArrayList<>();
        List<BlockPos> holes = new ArrayList<>();   // air or liquid on the route, to be filled
        for (long l : route) {
            BlockPos p = BlockPos.of(l);
            // Cells in unloaded chunks or inside a building's room are never touched.
            if (!level.isLoaded(p) || inBuilding(mgr, p)) continue;
            BlockState s = level.getBlockState(p);
            Roads.Tier have = Roads.tier(s.getBlock());
            // Tiers are compared by ordinal, so a cell at or above the wanted tier is left alone.
            if (have.ordinal() >= want.ordinal()) continue;           // already as good as we'd build
            boolean natural = pathable(s) || have == Roads.Tier.DIRT_PATH;
            // Natural ground with a clear top and enough support becomes a conversion; natural
            // ground with something solid on top is neither converted nor filled.
            if (natural && clearAbove(level, p) && supported(level, p, road)) { convert.add(p); continue; }
            if (s.isAir() || s.liquid()) {
                // A hole is only filled over a sturdy block.
                if (level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) holes.add(p);
            }
        }
        if (convert.isEmpty() && holes.isEmpty()) return null;

        // Nearest first, at most 16 blocks, as far as the material in Storage reaches.
        BlockPos from = ctx.npc().blockPosition();
        List<BlockPos> all = new ArrayList<>(convert);
        all.addAll(holes);
        all.sort(Comparator.comparingDouble(p -> p.distSqr(from)));

        // Holes are filled with dirt when building dirt path, otherwise with the road item itself.
        int fillers = uses == null ? VillageStock.count(level, mgr, net.minecraft.world.item.Items.DIRT)
                : VillageStock.count(level, mgr, uses);
        List<BlockPos> plan = new ArrayList<>();
        int needed = 0;
        for (BlockPos p : all) {
            if (plan.size() >= 16) break;
            boolean hole = holes.contains(p);
            // Example with dirt path, 1 dirt and cells sorted [hole, ground, hole, ground]: the
            // first hole costs 1, each ground costs 0, and the second hole is skipped. The plan
            // has 3 cells and needed is 1.
            int cost = (uses == null && !hole) ? 0 : 1;   // turning ground into dirt path costs nothing
            // continue rather than break, so cheaper cells further on can still join the plan.
            if (needed + cost > fillers) continue;
            needed += cost;
            plan.add(p);
        }
        if (plan.isEmpty()) return null;
        // Copied into a local that never changes, so the lambda below can capture it.
        int take = needed;
        net.minecraft.world.item.Item filler = uses == null ? net.minecraft.world.item.Items.DIRT : uses;

        // Example label: "road work on 5 block(s) (dirt path)".
        Job job = new Job("road work on " + plan.size() + " block(s) (" + mat.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ') + ")");
        // Fetch the material from Storage first, if any is needed.
        if (take > 0) {
            job.walk(door, 2.5).act(c -> {
                ItemStack got = VillageStock.take(level, mgr, filler, take);
                if (!got.isEmpty()) job.add(got);
                return true;
            });
        }
        for (BlockPos p : plan) {
            job.walk(p, 3.5).act(c -> {
                // Something built on the spot since planning makes the act count as done, without
                // changes.
                if (!clearAbove(level, p)) return true;               // someone built on it since the walk
                // Clear the replaceable block on top without drops.
                BlockState up = level.getBlockState(p.above());
                // Passing false clears the replaceable block on top without dropping items.
                if (!up.isAir()) level.destroyBlock(p.above(), false);
                BlockState s = level.getBlockState(p);
                Roads.Tier have = Roads.tier(s.getBlock());
                // A cell upgraded since planning needs nothing more.
                if (have.ordinal() >= want.ordinal()) return true;
                if (!s.isAir() && !s.liquid()) {
                    // A cell that has become some other solid block is left untouched.
                    if (!pathable(s) && have != Roads.Tier.DIRT_PATH) return true;   // not ours to touch
                    if (uses != null) {                               // conversion costs its material here;
                        if (!job.use(uses)) return false;
                        // Each gravel or cobblestone conversion spends one road block and carries
                        // one dirt back, which finish() puts into Storage.
                        carry(job, net.minecraft.world.item.Items.DIRT); // the replaced ground goes to Storage as dirt
                    }
                } else if (!job.use(filler)) return false;            // fill the hole, one block
                // Placed through place(), so the road block's place sound plays too.
                place(level, p, road.defaultBlockState());
                return true;
            });
        }
        return job;
    }

    /**
     * Tests the room box without inflating it, unlike nearBuilding, so road work may run right up
     * to a building's walls.
     */
    private static boolean inBuilding(VillageManager mgr, BlockPos p) {
        try {
            for (Building b : mgr.getBuildings()) {
                net.minecraft.world.phys.AABB r = b.roomBox();
                if (r != null && r.contains(p.getCenter())) return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Gravel needs a sturdy block beneath it; other road blocks need nothing. */
    private static boolean supported(net.minecraft.server.level.ServerLevel level, BlockPos p, Block road) {
        // Only gravel is checked for a sturdy face below; dirt path and cobblestone always pass.
        return road != net.minecraft.world.level.block.Blocks.GRAVEL
                || level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP);
    }

    /** Add one of an item to what the job carries. */
    private static void carry(Job job, net.minecraft.world.item.Item item) {
        // One item, count 1.
        job.add(new ItemStack(item));
    }

    // --- grass -----------------------------------------------------------

    /** Keep a stock of grass blocks: dirt from Storage becomes grass blocks, up to IDLE_GRASS_TARGET,
     *  at most 16 per job and 10 ticks of work each. */
    private static Job grass(Activity.Context ctx, BlockPos door) {
        // Takes dirt from Storage, works 10 ticks per block, then swaps the carried dirt for the
        // same number of grass blocks.
        net.minecraft.server.level.ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        int target = Config.IDLE_GRASS_TARGET.get();
        int have = VillageStock.count(level, mgr, net.minecraft.world.item.Items.GRASS_BLOCK);
        if (have >= target) return null;
        int dirt = VillageStock.count(level, mgr, net.minecraft.world.item.Items.DIRT);
        // Example: target 64, have 50 and 40 dirt give min(16, min(40, 14)) = 14 blocks, so 140
        // ticks of work.
        int n = Math.min(16, Math.min(dirt, target - have));
        if (n <= 0) return null;             // no dirt to convert
        Job job = new Job("growing " + n + " grass block(s)");
        // An empty take fails this act. The work still runs because only walks skip the next step,
        // and the swap after it finds no dirt.
        job.walk(door, 2.5).act(c -> {
            ItemStack got = VillageStock.take(level, mgr, net.minecraft.world.item.Items.DIRT, n);
            if (!got.isEmpty()) job.add(got);
            return !got.isEmpty();
        }).work(n * 10).act(c -> {
            // Swap the carried dirt for as many grass blocks.
            int d = job.carrying(net.minecraft.world.item.Items.DIRT);
            // Converts the dirt actually carried (d), not n, since the take at the door may have
            // returned fewer.
            job.carried.take(job.npc, net.minecraft.world.item.Items.DIRT, d);
            if (d > 0) job.add(new ItemStack(net.minecraft.world.item.Items.GRASS_BLOCK, d));
            return true;
        });
        return job;
    }

    /**
     * Never instantiated; all state is in the static map.
     */
    private IdleBuilder() {}
}
