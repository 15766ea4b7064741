/*
 * Lets builder NPCs reach high blocks by raising a vertical pole of scaffolding beside a build
 * project and moving the NPC straight up and down it. standSpot reuses or plans a column and
 * records a planned climb; inReach places the blocks once the NPC stands at the foot and starts
 * the climb; tick moves climbers and descenders every tick. holdWalk sends NPCs back down and
 * delays their next walk until they land. All state lives in static maps keyed by NPC UUID plus a
 * shared column list, which Data saves and reloads. tidy removes columns whose project is gone,
 * and the block events stop players and explosions from breaking them piecemeal.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.builder.project.BuildProjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Builders put up scaffolding columns to reach blocks above them. A column is a
 * straight line of real vanilla scaffolding blocks next to a project.
 *
 * A column is remembered per project and reused for everything at that spot, and
 * taken down once its project is gone.
 *
 * A villager does not walk up the pole. It walks to the foot, the pole is raised
 * there, and the entity is moved up a little each tick; it comes down the same
 * way with a negative step.
 */
public final class BuilderScaffolds {
    private BuilderScaffolds() {}

    /** Master switch. The scaffold feature does nothing unless this is turned on. */
    static boolean on() { return Config.on(Config.SCAFFOLDING); }

    /** Climbed at this many blocks per tick (~4 blocks/s). */
    private static final double UP   = 0.2;
    /**
     * Descent per tick, applied as a negative step in tick.
     */
    private static final double DOWN = 0.2;

    /** A scaffolding pole: a straight line of real scaffolding blocks. */
    static final class Column {
        final UUID project;
        final ResourceKey<Level> dim;
        final BlockPos base;   // lowest block of the pole; the foot stands here
        /**
         * Number of scaffolding blocks currently placed, counted up from base; 0 means none stand,
         * and such columns are skipped on save.
         */
        int height;
        /**
         * Game time when the column was made or last climbed.
         */
        long lastUsed;

        Column(UUID project, ResourceKey<Level> dim, BlockPos base, int height) {
            this.project = project;
            this.dim = dim;
            this.base = base;
            this.height = height;
        }

        /** The spot on top of the pole. */
        BlockPos top() { return base.above(height); }

        /**
         * Covers base up to base + height - 1 in the same x/z; for example, base y 64 with height
         * 3 holds y 64, 65 and 66, while top() at y 67 is the standing spot above the last block.
         */
        boolean holds(BlockPos p) {
            return p.getX() == base.getX() && p.getZ() == base.getZ()
                    && p.getY() >= base.getY() && p.getY() < base.getY() + height;
        }
    }

    /** A climb on a column, up to height {@code to}. */
    private record Climb(Column column, int to) {}

    // Everything here lives in memory only; the columns are restored from the
    // saved data at world load.
    private static final List<Column> columns = new ArrayList<>();
    /** Walking to the foot of their column and not yet climbing. */
    private static final Map<UUID, Climb> planned = new HashMap<>();
    /** Going up; finished when it reaches the top. */
    private static final Map<UUID, Climb> climbing = new HashMap<>();
    /** Up on their pole. */
    private static final Map<UUID, Column> up = new HashMap<>();
    /** Coming back down; their next walk waits in {@code held}. */
    private static final Map<UUID, Column> descending = new HashMap<>();

    /** A walk request held until they are back at the foot. */
    private record Walk(VillagerModel model, NavGraph graph, BlockPos goal,
                        float speed, boolean smooth, Set<Long> excluded) {}
    /**
     * An entry is sent and removed when the NPC lands at the foot, or dropped if the NPC is gone
     * or its column is taken down.
     */
    private static final Map<UUID, Walk> held = new HashMap<>();

    // -- pick a column when a builder needs to reach --------------------------

    /**
     * Finds a column to climb to reach this spot. Reuses one we made, or plans
     * a new one that reaches up high enough.
     *
     * @return where they should stand, or null if no column will reach
     */
    public static BlockPos standSpot(Activity.Context ctx, BuildProjects.Project project, BlockPos pos) {
        // Any null here means the caller gets no stand spot and must reach the block some other
        // way.
        if (!on() || project == null) return null;
        NavGraph graph = ctx.mgr().getGraph();
        if (graph == null) return null;
        ServerLevel level = ctx.level();
        NpcEntity npc = ctx.npc();
        // Reach is never below 5 whatever the config says; max caps the pole height in blocks.
        int reach = Math.max(5, Config.BUILDER_REACH.get());
        int max = Config.SCAFFOLD_HEIGHT.get();
        // Feet height on the pole that puts pos at head level.
        int feetY = pos.getY() - 1;

        // Reuse our own column if it reaches, so we do not put up one per wall.
        for (Column c : columns) {
            // Only columns of the same project and dimension are reused.
            if (!c.project.equals(project.id) || !c.dim.equals(level.dimension())) continue;
            // A column is never planned shorter than it already is; for example, height 3 at base
            // y 64 with a target at y 70 gives feetY 69 and needed = max(3, 5) = 5.
            int needed = Math.max(c.height, feetY - c.base.getY());
            if (needed > max) continue;
            // The eye, 1.6 above the pole top, must be within reach of the target's centre;
            // distances are compared squared.
            Vec3 eye = Vec3.atBottomCenterOf(c.base.above(needed)).add(0, 1.6, 0);
            if (eye.distanceToSqr(Vec3.atCenterOf(pos)) > (double) reach * reach) continue;
            // Checks from the current height to two blocks above the new top, so blocks already
            // placed are not rechecked and the NPC has headroom.
            if (clearAbove(level, project, c.base, c.height, needed + 2)) {
                planned.put(npc.getUUID(), new Climb(c, needed));
                return c.base;
            }
        }

        // Otherwise find a routable foothold near the target and pole it up to
        // the target's height, as long as the line up is free.
        NavNode node = graph.nearestRoutable(pos, Math.min(reach - 2, 8), 64, n -> {
            BlockPos at = n.feetPos();
            int height = feetY - at.getY();
            // Poles shorter than 2 or taller than max are refused; for example, target y 70 over
            // feet y 64 gives height 5.
            if (height < 2 || height > max) return false;
            if (inside(project, at)) return false;
            // A pole right under the target would grow into it.
            if (at.getX() == pos.getX() && at.getZ() == pos.getZ()) return false;
            Vec3 eye = Vec3.atBottomCenterOf(at.above(height)).add(0, 1.6, 0);
            if (eye.distanceToSqr(Vec3.atCenterOf(pos)) > (double) reach * reach) return false;
            // The block under the foot must have a sturdy top face so the pole stands on solid
            // ground.
            if (!level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) return false;
            // Starts at 0 because nothing is built yet, and runs to two blocks above the future
            // top.
            return clearAbove(level, project, at, 0, height + 2);
        });
        if (node == null) return null;

        // Starts with height 0: no blocks are placed until the builder reaches the foot in
        // inReach.
        Column c = new Column(project.id, level.dimension(), node.feetPos().immutable(), 0);
        c.lastUsed = level.getGameTime();
        columns.add(c);
        Data.get(level.getServer()).setDirty();
        // The climb target is the full height from the foothold up to feetY.
        planned.put(npc.getUUID(), new Climb(c, feetY - c.base.getY()));
        FixLog.once("Builders put up scaffolding to reach high blocks");
        return c.base;
    }

    /** Inside the project footprint, margin included - never pole inside our work. */
    private static boolean inside(BuildProjects.Project p, BlockPos q) {
        // For example, origin x 100 with sizeX 5 covers x 99 to 105; vertically the box runs from
        // one below the origin to sizeY + 2 above it.
        BlockPos o = p.origin;
        return q.getX() >= o.getX() - 1 && q.getX() <= o.getX() + p.sizeX
                && q.getZ() >= o.getZ() - 1 && q.getZ() <= o.getZ() + p.sizeZ
                && q.getY() >= o.getY() - 1 && q.getY() <= o.getY() + p.sizeY + 2;
    }

    /** Are the blocks {@code from..to} above base free of solids, fluid and the project, our own poles aside? */
    private static boolean clearAbove(ServerLevel level, BuildProjects.Project project,
                                      BlockPos base, int from, int to) {
        // Both bounds are inclusive and relative to base; a single failing block rejects the whole
        // span.
        for (int y = from; y <= to; y++) {
            BlockPos q = base.above(y);
            BlockState st = level.getBlockState(q);
            // Scaffolding of a column we remember is fine.
            if (st.is(Blocks.SCAFFOLDING) && ours(level, q)) continue;
            if (!st.isAir() && !st.canBeReplaced()) return false;   // a solid block in the way
            if (!level.getFluidState(q).isEmpty()) return false;
            if (inside(project, q)) return false;
        }
        return true;
    }

    // -- raise a planned pole as the builder walks to it ----------------------

    /**
     * Whether the builder can reach pos from a column: true while climbing, or
     * once the planned pole has been raised at their foot; null otherwise.
     */
    public static Boolean inReach(Activity.Context ctx, BlockPos pos) {
        // Early exit when no NPC has any pending or active climb.
        if (!on() || (planned.isEmpty() && climbing.isEmpty())) return null;
        NpcEntity npc = ctx.npc();
        // An NPC already climbing counts as in reach, so the caller keeps working while tick moves
        // it up.
        if (climbing.containsKey(npc.getUUID())) return Boolean.TRUE;
        Climb c = planned.get(npc.getUUID());
        if (c == null) return null;

        // Raise the pole only once they are at the foot.
        BlockPos at = npc.blockPosition();
        // The NPC must be within one block of the base on every axis; until then, null lets the
        // normal reach check and walking go on.
        if (Math.abs(at.getX() - c.column().base.getX()) > 1
                || Math.abs(at.getZ() - c.column().base.getZ()) > 1
                || Math.abs(at.getY() - c.column().base.getY()) > 1) return null;
        // The plan is used up even if no block can be placed below.
        planned.remove(npc.getUUID());

        ServerLevel level = ctx.level();
        Column col = c.column();
        // Only add the blocks that are not there yet.
        while (col.height < c.to()) {
            BlockPos q = col.base.above(col.height);
            BlockState here = level.getBlockState(q);
            if (!here.isAir() && !here.canBeReplaced() && !here.is(Blocks.SCAFFOLDING)) break;
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(q, Blocks.SCAFFOLDING.defaultBlockState(), 3);
            col.height++;
        }
        // If nothing could be placed, the NPC is left neither planned nor climbing.
        if (col.height == 0) return null;   // the foot itself is walled up
        level.playSound(null, col.base, SoundEvents.SCAFFOLDING_PLACE, SoundSource.NEUTRAL, 1, 1);
        Data.get(level.getServer()).setDirty();
        // Stops pathing so navigation does not fight the vertical moves in tick.
        npc.getNavigation().stop();
        // The climb target becomes the height actually built, which can be less than planned if a
        // block stopped the pole.
        climbing.put(npc.getUUID(), new Climb(col, col.height));
        diary(ctx, "BUILDER climbing scaffolding to " + col.top().toShortString());
        return Boolean.TRUE;
    }

    /** Is the npc moving up or down a column right now? */
    public static boolean busyClimbing(NpcEntity npc) {
        // Standing still on top of the pole does not count here, unlike in isUp.
        return npc != null && (!climbing.isEmpty() || !descending.isEmpty())
                && (climbing.containsKey(npc.getUUID()) || descending.containsKey(npc.getUUID()));
    }

    // -- move, every tick ------------------------------------------------------

    static void tick(MinecraftServer server) {
        // Move climbers up; at the top they become "up".
        if (!climbing.isEmpty()) {
            Iterator<Map.Entry<UUID, Climb>> it = climbing.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Climb> e = it.next();
                Column col = e.getValue().column();
                // If the level is missing, the NPC is dropped from climbing just like a dead or
                // absent one.
                ServerLevel level = server.getLevel(col.dim);
                NpcEntity npc = level == null ? null : npcOf(level, e.getKey());
                // Height 0 means the column was taken down, so there is nothing left to climb.
                if (npc == null || !npc.isAlive() || col.height == 0) { it.remove(); continue; }

                double topY = col.top().getY();     // = base + height
                // The 0.01 tolerance absorbs floating-point drift; on arrival the NPC is snapped
                // to the block centre on top and marked grounded.
                if (npc.getY() >= topY - 0.01) {
                    npc.setPos(col.base.getX() + 0.5, topY, col.base.getZ() + 0.5);
                    npc.setDeltaMovement(Vec3.ZERO);
                    npc.setOnGround(true);
                    it.remove();
                    up.put(e.getKey(), col);
                } else {
                    // The step is capped by the distance left; for example, 0.15 below the top
                    // moves 0.15 rather than 0.2, so it never overshoots.
                    climb(npc, col, Math.min(UP, topY - npc.getY()));
                }
                // Cleared every tick so the vertical teleports never build up fall damage.
                npc.resetFallDistance();
                col.lastUsed = level.getGameTime();
            }
        }
        // Move descenders down; at the foot their held walk is sent.
        if (!descending.isEmpty()) {
            Iterator<Map.Entry<UUID, Column>> it = descending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Column> e = it.next();
                Column col = e.getValue();
                ServerLevel level = server.getLevel(col.dim);
                NpcEntity npc = level == null ? null : npcOf(level, e.getKey());
                // The held walk is dropped too, since there is no one to send it to.
                if (npc == null || !npc.isAlive()) { it.remove(); held.remove(e.getKey()); continue; }
                double footY = col.base.getY();
                if (npc.getY() <= footY + 0.01) {
                    npc.setPos(col.base.getX() + 0.5, footY, col.base.getZ() + 0.5);
                    npc.setDeltaMovement(Vec3.ZERO);
                    npc.setOnGround(true);
                    it.remove();
                    // Sends the walk held by holdWalk, using the avoiding request when exclusions
                    // exist, else smooth or detailed; errors from the model are swallowed so one
                    // failing request cannot stop the tick.
                    Walk w = held.remove(e.getKey());
                    if (w != null) {
                        try {
                            if (!w.excluded().isEmpty())
                                w.model().requestMoveToDetailedAvoiding(w.graph(), w.goal(), w.speed(), w.excluded());
                            else if (w.smooth())
                                w.model().requestMoveTo(w.graph(), w.goal(), w.speed());
                            else
                                w.model().requestMoveToDetailed(w.graph(), w.goal(), w.speed());
                        } catch (RuntimeException | LinkageError ignored) {}
                    }
                } else {
                    // Negative step, capped by the distance still left above the foot.
                    climb(npc, col, -Math.min(DOWN, npc.getY() - footY));
                }
                npc.resetFallDistance();
            }
        }

        // Keep their fall distance clear while up there.
        for (Map.Entry<UUID, Column> e : up.entrySet()) {
            ServerLevel level = server.getLevel(e.getValue().dim);
            NpcEntity npc = level == null ? null : npcOf(level, e.getKey());
            if (npc != null) npc.resetFallDistance();
        }
        // Cleanup runs every 20 server ticks.
        if (server.getTickCount() % 20 == 0) tidy(server);
    }

    /** Move them vertically by {@code dy}, drifting towards the centre of their column. */
    private static void climb(NpcEntity npc, Column col, double dy) {
        double cx = col.base.getX() + 0.5, cz = col.base.getZ() + 0.5;
        // Horizontal drift is clamped to 0.15 blocks per axis per call; for example, an NPC 0.4
        // off centre needs three calls to line up.
        double nx = npc.getX() + Math.max(-0.15, Math.min(0.15, cx - npc.getX()));
        double nz = npc.getZ() + Math.max(-0.15, Math.min(0.15, cz - npc.getZ()));
        npc.getNavigation().stop();
        npc.setPos(nx, npc.getY() + dy, nz);
        npc.setDeltaMovement(0, 0, 0);
        // Faces a point one block towards negative z from the column centre, at eye height.
        npc.getLookControl().setLookAt(cx, npc.getEyeY(), cz - 1.0);
    }

    // -- bring them down --------------------------------------------------------

    /**
     * Start them down off their column and hold the walk they asked for until
     * they are back at the foot.
     *
     * @return true when they were on the column and are now coming down
     */
    public static boolean holdWalk(VillagerModel model, NavGraph graph, BlockPos goal, float speed, boolean smooth, Set<Long> excluded) {
        NpcEntity npc = model.puppet();
        // Returns false at once when no NPC is on any column, so callers walk normally.
        if (npc == null || (up.isEmpty() && climbing.isEmpty() && descending.isEmpty())) return false;
        UUID id = npc.getUUID();
        // Looks for the NPC in up, then climbing, then descending, removing it from the first two;
        // an NPC caught mid-climb turns back down.
        Column col = up.remove(id);
        if (col == null) { Climb c = climbing.remove(id); if (c != null) col = c.column(); }
        if (col == null) col = descending.get(id);
        if (col == null) return false;
        // Already at the foot: nothing to wait for.
        if (npc.getY() <= col.base.getY() + 0.01) { descending.remove(id); return false; }
        descending.put(id, col);
        // A later call while already descending replaces the held walk; the exclusion set is
        // copied so later changes by the caller do not reach it.
        held.put(id, new Walk(model, graph, goal, speed, smooth,
                excluded == null ? Set.of() : Set.copyOf(excluded)));
        return true;
    }

    private static void down(NpcEntity npc, Column col) {
        // Snaps the NPC straight to the foot instead of stepping it down.
        npc.getNavigation().stop();
        npc.setPos(col.base.getX() + 0.5, col.base.getY(), col.base.getZ() + 0.5);
        npc.setDeltaMovement(Vec3.ZERO);
        npc.resetFallDistance();
    }

    /** Are they on, climbing or coming down one of our columns? */
    public static boolean isUp(NpcEntity npc) {
        if (npc == null || (up.isEmpty() && climbing.isEmpty() && descending.isEmpty())) return false;
        UUID id = npc.getUUID();
        return up.containsKey(id) || climbing.containsKey(id) || descending.containsKey(id);
    }

    // -- take down finished and abandoned columns ------------------------------

    private static void tidy(MinecraftServer server) {
        // Forget whoever is no longer on top of their column.
        Iterator<Map.Entry<UUID, Column>> it = up.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Column> e = it.next();
            ServerLevel level = server.getLevel(e.getValue().dim);
            NpcEntity npc = level == null ? null : npcOf(level, e.getKey());
            // Being more than two blocks from the top (squared distance over 4) ends the up state,
            // for example after falling or being pushed off.
            if (npc == null || !npc.isAlive()
                    || npc.blockPosition().distSqr(e.getValue().top()) > 4) it.remove();
        }
        if (columns.isEmpty()) return;

        BuildProjects projects = BuildProjects.get(server);
        Iterator<Column> cit = columns.iterator();
        while (cit.hasNext()) {
            Column c = cit.next();
            // Only columns whose project no longer exists are taken down.
            if (projects.byId(c.project) != null) continue;   // build still running
            ServerLevel level = server.getLevel(c.dim);
            // Wait until the column's chunk is loaded.
            if (level != null && !level.isLoaded(c.base)) continue;
            takeDown(server, c);
            // Removed through the iterator because the loop is still walking columns.
            cit.remove();
            Data.get(server).setDirty();
        }
    }

    private static void takeDown(MinecraftServer server, Column c) {
        ServerLevel level = server.getLevel(c.dim);
        if (level == null) return;
        // Copies of the entry sets are iterated so the maps can be changed inside the loops.
        for (Map.Entry<UUID, Column> e : new ArrayList<>(up.entrySet())) {
            if (e.getValue() == c) {
                NpcEntity n = npcOf(level, e.getKey());
                if (n != null) down(n, c);
                up.remove(e.getKey());
            }
        }
        for (Map.Entry<UUID, Climb> e : new ArrayList<>(climbing.entrySet())) {
            if (e.getValue().column() == c) {
                NpcEntity n = npcOf(level, e.getKey());
                if (n != null) down(n, c);
                climbing.remove(e.getKey());
            }
        }
        for (Map.Entry<UUID, Column> e : new ArrayList<>(descending.entrySet())) {
            if (e.getValue() == c) {
                NpcEntity n = npcOf(level, e.getKey());
                if (n != null) down(n, c);
                descending.remove(e.getKey());
                held.remove(e.getKey());
            }
        }
        // Pending plans on this column are cancelled too, so no one raises it again.
        planned.values().removeIf(cl -> cl.column() == c);
        // Top down.
        for (int y = c.height - 1; y >= 0; y--) {
            BlockPos q = c.base.above(y);
            if (level.getBlockState(q).is(Blocks.SCAFFOLDING)) {
                // 18 = send to clients, no shape updates to neighbours.
                level.setBlock(q, Blocks.AIR.defaultBlockState(), 18);
                level.levelEvent(2001, q, Block.getId(Blocks.SCAFFOLDING.defaultBlockState()));
            }
        }
        // Height 0 marks the column empty, which makes tick drop any climber and makes save skip
        // it.
        c.height = 0;
    }

    // -- protect our poles ----------------------------------------------------

    /**
     * Does pos touch a solid, dry block that is not part of one of our columns?
     */
    public static boolean touchesSomething(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState st = level.getBlockState(n);
            // In all six directions, neighbours that are air, replaceable or hold any fluid are
            // ignored.
            if (st.isAir() || st.canBeReplaced() || !level.getFluidState(n).isEmpty()) continue;
            // Our own poles do not count.
            if (st.is(Blocks.SCAFFOLDING) && ours(level, n)) continue;
            return true;
        }
        return false;
    }

    /** Is this block part of a scaffold column we still remember placing? */
    static boolean ours(ServerLevel level, BlockPos p) {
        // Linear scan over every remembered column in this dimension.
        for (Column c : columns) if (c.dim.equals(level.dimension()) && c.holds(p)) return true;
        return false;
    }

    /** Cancel breaking one of our poles, and take the whole column down instead. */
    static void onBreak(BlockEvent.BreakEvent e) {
        // Nothing to do when no columns exist or the event is not on a server level.
        if (columns.isEmpty() || !(e.getLevel() instanceof ServerLevel level)) return;
        if (!e.getState().is(Blocks.SCAFFOLDING)) return;
        Iterator<Column> it = columns.iterator();
        while (it.hasNext()) {
            Column c = it.next();
            if (!c.dim.equals(level.dimension()) || !c.holds(e.getPos())) continue;
            // The single break is cancelled, and the whole column is removed and forgotten
            // instead; the loop stops at the first column holding the block.
            e.setCanceled(true);
            takeDown(level.getServer(), c);
            it.remove();
            Data.get(level.getServer()).setDirty();
            return;
        }
    }

    /** Keep explosions from destroying blocks of our columns. */
    static void onExplosion(ExplosionEvent.Detonate e) {
        if (columns.isEmpty() || !(e.getLevel() instanceof ServerLevel level)) return;
        // Blocks of remembered columns are removed from the explosion's list, so they stay while
        // the rest is destroyed.
        e.getAffectedBlocks().removeIf(p -> ours(level, p));
    }

    private static NpcEntity npcOf(ServerLevel level, UUID id) {
        // Null when the entity is not found in this level or is not an NpcEntity.
        return level.getEntity(id) instanceof NpcEntity n ? n : null;
    }

    private static void diary(Activity.Context ctx, String what) {
        // Diary logging is best effort: a missing model logs nothing, and any runtime or linkage
        // error is ignored.
        try {
            VillagerModel m = ctx.mgr().getModel(ctx.npc().getNpcId());
            if (m != null) m.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + what);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    // -- persistence -----------------------------------------------------------

    static void load(MinecraftServer server) { Data.get(server); }

    static final class Data extends SavedData {
        static Data get(MinecraftServer s) {
            // Stored in the overworld's data storage under one fixed name, whatever dimension a
            // column is in; computeIfAbsent runs load when saved data exists, else loads an empty
            // tag, which clears all in-memory state and gives an empty Data.
            return s.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(() -> load(new CompoundTag(), null), Data::load, null),
                    "zentetra_additions_builder_scaffolds");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag list = new ListTag();
            for (Column c : columns) {
                // Empty columns are not written, so they are gone after a reload.
                if (c.height <= 0) continue;
                CompoundTag t = new CompoundTag();
                t.putUUID("project", c.project);
                t.putString("dim", c.dim.location().toString());
                t.putLong("base", c.base.asLong());
                t.putInt("height", c.height);
                list.add(t);
            }
            tag.put("columns", list);
            return tag;
        }

        /**
         * Loading replaces all in-memory state: every climb, plan and held walk is cleared and
         * only the columns come back, leaving NPCs on them where they are.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            columns.clear();
            up.clear();
            climbing.clear();
            planned.clear();
            descending.clear();
            held.clear();
            // Type 10 selects compound entries; an entry whose dimension does not parse is
            // skipped.
            for (Tag x : tag.getList("columns", 10)) {
                CompoundTag t = (CompoundTag) x;
                ResourceLocation dim = ResourceLocation.tryParse(t.getString("dim"));
                if (dim == null) continue;
                columns.add(new Column(t.getUUID("project"),
                        ResourceKey.create(Registries.DIMENSION, dim),
                        BlockPos.of(t.getLong("base")), t.getInt("height")));
            }
            // The returned object holds no fields itself; the static column list is what it saves.
            return new Data();
        }
    }
}
