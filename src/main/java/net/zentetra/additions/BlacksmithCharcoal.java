/*
 * Keeps one State per smith in a static map keyed by NPC UUID and turns an idle smith into a
 * charcoal maker when village fuel is low. wants() runs the checks at most once a minute, builds a
 * job and marks it chosen. After that, tick() drives the job until it stops running. stop() halts
 * its steps. Both paths end in finish(), which banks whatever the smith carries and frees the
 * claimed furnace. furnace() reads every other smith's State, so a furnace claimed by one active
 * job is skipped by the rest.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.tokens.VillageItemOwnership;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Zentetra: an idle blacksmith makes charcoal from spare logs when the village
 * is short of fuel, at a free furnace in the forge.
 *
 * It only runs when coal and charcoal together are below the configured
 * threshold, and it leaves the configured reserve of logs alone.
 */
public final class BlacksmithCharcoal {

    /**
     * Per-smith state: the planned job, the game tick before which wants() will not check again,
     * whether the job was chosen this round, and the furnace this job claims.
     */
    private static final class State {
        IdleBuilder.Job job;
        long next;
        boolean chosen;
        net.minecraft.core.BlockPos furnace;
    }

    /**
     * Entries are created in wants() and cleared field by field in finish(). No code here ever
     * removes one.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    /**
     * Builds a one-item stack only to test it against the burnable-logs tag.
     */
    private static boolean isLog(Item i) {
        return new ItemStack(i).is(ItemTags.LOGS_THAT_BURN);
    }

    /**
     * Door of the valid forge nearest the smith, by squared distance. It is null when there is no
     * such forge, and it is also null if listing buildings throws.
     */
    private static net.minecraft.core.BlockPos forgeDoor(Activity.Context ctx) {
        net.minecraft.core.BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        try {
            for (Building b : ctx.mgr().getBuildings()) {
                if (b instanceof ForgeBuilding && b.isValid() && b.getDoorPos() != null) {
                    double d = b.getDoorPos().distSqr(ctx.npc().blockPosition());
                    if (d < bestD) { bestD = d; best = b.getDoorPos(); }
                }
            }
        } catch (RuntimeException e) {}
        return best;
    }

    /** The nearest furnace in a forge that no other smith's job is using. */
    private static net.minecraft.core.BlockPos furnace(Activity.Context ctx) {
        net.minecraft.core.BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        try {
            // Furnaces held by other smiths that still have a job. The smith's own entry is left
            // out, so a replan can take the same furnace again.
            java.util.Set<net.minecraft.core.BlockPos> taken = new java.util.HashSet<>();
            for (Map.Entry<UUID, State> e : states.entrySet()) {
                if (!e.getKey().equals(ctx.npc().getUUID()) && e.getValue().job != null
                        && e.getValue().furnace != null)
                    taken.add(e.getValue().furnace);
            }
            for (Building b : ctx.mgr().getBuildings()) {
                if (!(b instanceof ForgeBuilding) || !b.isValid()) continue;
                // Candidates are the forge's functional blocks, then every block in a 15 by 4 by
                // 15 box around the door (x and z from -7 to 7, y from -1 to 2). The set drops
                // duplicates and keeps the functional blocks first.
                java.util.Set<net.minecraft.core.BlockPos> near =
                    new java.util.LinkedHashSet<>(b.getFunctionalBlocks());
                net.minecraft.core.BlockPos door = b.getDoorPos();
                if (door != null)
                    for (net.minecraft.core.BlockPos q : net.minecraft.core.BlockPos.betweenClosed(
                            door.offset(-7, -1, -7), door.offset(7, 2, 7)))
                        near.add(q.immutable());
                for (net.minecraft.core.BlockPos p : near) {
                    if (taken.contains(p) || !ctx.level().isLoaded(p)) continue;
                    // Box positions count only if they are functional, in the forge's room or near
                    // it.
                    if (!b.getFunctionalBlocks().contains(p) && !b.isInRoom(p) && !b.isNearRoom(p))
                        continue;
                    net.minecraft.world.level.block.Block blk =
                        ctx.level().getBlockState(p).getBlock();
                    if (!(blk instanceof net.minecraft.world.level.block.FurnaceBlock)
                            && !(blk instanceof net.minecraft.world.level.block.BlastFurnaceBlock))
                        continue;
                    double d = p.distSqr(ctx.npc().blockPosition());
                    if (d < bestD) { bestD = d; best = p.immutable(); }
                }
            }
        } catch (RuntimeException e) {}
        return best;
    }

    /**
     * Whether the smith should make charcoal now. Returns false whenever there is
     * no fuel shortage or no spare log to burn.
     */
    public static boolean wants(Activity.Context ctx, boolean base) {
        State st = states.computeIfAbsent(ctx.npc().getUUID(), k -> new State());
        // A true base means another activity already wants the smith, so this one yields and drops
        // its chosen flag.
        if (base || !Config.on(Config.SMITH_CHARCOAL_ON)) {
            // Something else is already wanted, or the feature is off.
            st.chosen = false;
            return false;
        }
        // An existing job stays chosen without checking stock again, so a job in progress is not
        // dropped when fuel rises.
        if (st.job != null) { st.chosen = true; return true; }
        long now = ctx.level().getGameTime();
        if (now < st.next) return false;
        // The next check time is set before the stock checks, so a failed check also waits 1200
        // ticks.
        st.next = now + 1200L;
        if (!VillageStock.loaded(ctx.level(), ctx.mgr())) return false;

        // Only when coal and charcoal together are below the threshold.
        int fuel = VillageStock.count(ctx.level(), ctx.mgr(),
            i -> i == Items.COAL || i == Items.CHARCOAL, true);
        // Example: with a threshold of 32, a stock of 20 coal and 5 charcoal counts as 25 and lets
        // the job go ahead.
        if (fuel >= Config.SMITH_CHARCOAL_BELOW.get()) return false;

        // Spare logs only: leave the configured reserve alone.
        int logs = VillageStock.count(ctx.level(), ctx.mgr(), BlacksmithCharcoal::isLog);
        // Example: a batch size of 16, 20 logs and a reserve of 8 give min(16, 12) = 12. With 9
        // logs the result is 1, which the next line rejects. The batch is never below 2.
        int batch = Math.min(Config.SMITH_CHARCOAL_BATCH.get(),
            logs - Config.SMITH_CHARCOAL_RESERVE.get());
        if (batch < 2) return false;

        net.minecraft.core.BlockPos storage = VillageStock.door(ctx.mgr());
        net.minecraft.core.BlockPos forge = forgeDoor(ctx);
        if (storage == null || forge == null) return false;
        // This may be null; plan() then works at the forge door instead of at a furnace.
        st.furnace = furnace(ctx);
        st.job = plan(storage, forge, st.furnace, batch);
        try { ctx.brain().diary().log("BLACKSMITH nothing to forge: " + st.job.what); }
        catch (RuntimeException e) {}
        st.chosen = true;
        return true;
    }

    /** Fetch logs, burn them, bank the charcoal. */
    private static IdleBuilder.Job plan(net.minecraft.core.BlockPos storage,
                                        net.minecraft.core.BlockPos forge,
                                        net.minecraft.core.BlockPos furnace, int batch) {
        // Steps in order: walk to storage, take logs, walk to the furnace or forge and work, turn
        // the logs into charcoal, walk back. The items are handed in by finish().
        IdleBuilder.Job job = new IdleBuilder.Job("making charcoal from " + batch
            + " spare logs");
        job.walk(storage, 3.0);
        job.act(c -> {
            int got = 0;
            // take may return fewer logs than asked for, so it loops until the batch is full or
            // storage has none left. The step succeeds if at least one log was taken.
            while (got < batch) {
                ItemStack s = VillageStock.take(c.level(), c.mgr(),
                    BlacksmithCharcoal::isLog, batch - got);
                if (s.isEmpty()) break;
                got += s.getCount();
                job.add(s);
            }
            return got > 0;
        });
        // Work time is 200 ticks per log, for example 2400 ticks for 12 logs.
        if (furnace != null) job.walk(furnace, 2.0).work(batch * 200, furnace);
        else                 job.walk(forge, 3.0).work(batch * 200);
        job.act(c -> {
            int logs = 0;
            // Carried non-log items are put back on the job.
            for (ItemStack s : job.carried.drain(c.npc())) {
                if (s.is(ItemTags.LOGS_THAT_BURN)) logs += s.getCount(); else job.add(s);
            }
            // A little under one charcoal per log, and at least one.
            int coal = Math.max(1, (int) Math.floor(logs / 1.1875));
            job.add(VillageItemOwnership.produce(new ItemStack(Items.CHARCOAL, coal), c.mgr()));
            try { c.brain().diary().log("BLACKSMITH made " + coal
                + " charcoal from " + logs + " logs"); } catch (RuntimeException e) {}
            return true;
        });
        job.walk(storage, 3.0);
        return job;
    }

    /**
     * Returns null when this smith has no chosen job, so nothing is driven here. Any result but
     * RUN, including FAIL after an exception, ends the job.
     */
    public static Activity.Status tick(Activity.Context ctx) {
        State st = states.get(ctx.npc().getUUID());
        if (st == null || !st.chosen || st.job == null) return null;
        IdleBuilder.Res r;
        try { r = st.job.tick(ctx); }
        catch (RuntimeException e) { Log.info("Blacksmith charcoal failed: " + e); r = IdleBuilder.Res.FAIL; }
        if (r == IdleBuilder.Res.RUN) return Activity.Status.RUNNING;
        finish(ctx, st);
        // Cooldown of SMITH_CHARCOAL_MINUTES × 1200 ticks; for example, 10 gives 12000 ticks.
        st.next = ctx.level().getGameTime() + Config.SMITH_CHARCOAL_MINUTES.get() * 1200L;
        FixLog.once("Idle Blacksmiths make charcoal from spare logs when the village is short of fuel");
        return Activity.Status.DONE;
    }

    public static void stop(Activity.Context ctx) {
        State st = states.get(ctx.npc().getUUID());
        if (st == null || st.job == null) return;
        // Each step is stopped before the items are banked. No cooldown is set here, so the time
        // wants() set still applies.
        for (IdleBuilder.Step s : st.job.steps) s.stop(ctx);
        finish(ctx, st);
    }

    private static void finish(Activity.Context ctx, State st) {
        // Each carried stack goes to village storage first. Any leftover goes to the smith's
        // inventory, and if that is full it is dropped at the smith.
        for (ItemStack s : st.job.carried.drain(ctx.npc())) {
            if (s.isEmpty()) continue;
            ItemStack left = VillageStock.put(ctx.level(), ctx.mgr(), s);
            if (!left.isEmpty() && !ctx.npc().getInventory().addItem(left))
                ctx.npc().spawnAtLocation(left);
        }
        st.job = null;
        st.chosen = false;
        // Clearing the furnace releases it for other smiths' furnace() searches.
        st.furnace = null;
    }

    private BlacksmithCharcoal() {}
}
