/*
 * Plans and caches, per village, the set of block positions that make up a footpath network
 * joining building doors. cells() returns a cached plan while the village's valid-building count
 * is unchanged and the plan is younger than the configured idle time; otherwise plan() rebuilds
 * it. A rebuild turns doors into street cells with outside(), joins them one by one to a growing
 * tree with the A* search in route(), straightens each leg with smooth() and line(), and thickens
 * the finished spine with widen(). Every search reads terrain through ground() and walkable(),
 * keeps out of room boxes via inRoom(), and prices cells with one shared Costs table. Columns are
 * keyed by col(), which ignores height, so a leg counts as joined once it reaches any x/z already
 * on the network.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Road-aware A* over the ground surface. Starting from the door nearest the
 * bell, every building's door gets connected to the growing network, so the
 * settlement ends up with footpaths that prefer existing road and worn ground
 * (cheaper cost) and keep clear of room interiors.
 */
final class PathRoutes {
    private PathRoutes() {
    }

    /**
     * One cached plan: the game time it was made, how many valid buildings existed then, and the
     * packed BlockPos longs of every path cell.
     */
    private record Net(long at, int buildings, Set<Long> cells) {
    }

    /**
     * Cached plans keyed by village id; an entry lives until forget() drops it or cells() replaces
     * it with a newer plan.
     */
    private static final Map<UUID, Net> nets = new HashMap<>();
    /** Node budget per route, so a bad layout cannot eat the tick. */
    private static final int MAX_STEPS_PER_ROUTE = 8_000;
    /**
     * Node budget for a whole plan, shared by every leg; once it is used up, the remaining doors
     * stay unconnected until the next replan.
     */
    private static final int MAX_STEPS_TOTAL = 80_000;
    /** Longest straight run the line-of-sight smoother will draw. */
    private static final int SMOOTH_SPAN = 8;

    /**
     * Returns the village's path cells, replanning only when needed. Game time counts 20 ticks per
     * second, so minutes times 1200 is the age limit in ticks: with an idle setting of 5, a plan
     * made at tick 10000 is reused until tick 15999 if the building count still matches.
     */
    static Set<Long> cells(ServerLevel level, VillageManager mgr) {
        int buildings = 0;
        try {
            for (Building b : mgr.getBuildings()) {
                if (b.isValid()) {
                    buildings++;
                }
            }
        } catch (RuntimeException ignored) {
            // Keep whatever count was reached.
        }
        Net cached = nets.get(mgr.getVillageId());
        long now = level.getGameTime();
        if (cached != null && cached.buildings() == buildings
                && now - cached.at() < Config.IDLE_ROUTE_MINUTES.get() * 1_200L) {
            return cached.cells();
        }
        // A fresh plan is stored even when it is empty, so a village with too few doors is not
        // searched again on every call until the cache expires or the count changes.
        Set<Long> cells = plan(level, mgr);
        nets.put(mgr.getVillageId(), new Net(now, buildings, cells));
        return cells;
    }

    /**
     * Builds the network from scratch. Any exception while reading buildings aborts with an empty
     * set rather than a partial layout.
     */
    private static Set<Long> plan(ServerLevel level, VillageManager mgr) {
        List<AABB> rooms = new ArrayList<>();
        List<AABB> walls = new ArrayList<>();
        // Street cells outside each door, deduplicated so that two doors sharing a street cell
        // count once.
        List<BlockPos> starts = new ArrayList<>();
        try {
            for (Building b : mgr.getBuildings()) {
                AABB r = b.roomBox();
                if (r == null) {
                    continue;
                }
                // The raw room box is kept for outside(), so the door's own step-out cell is not
                // rejected by the one-block margin added below.
                walls.add(r);
                // One block around the walls (and 8 up and down) still counts
                // as the house.
                rooms.add(r.inflate(1.0, 8.0, 1.0));
            }
            for (Building b : mgr.getBuildings()) {
                if (!b.isValid() || b.getDoorPos() == null) {
                    continue;
                }
                BlockPos s = outside(level, b.getDoorPos(), walls);
                if (s != null && !starts.contains(s)) {
                    starts.add(s);
                }
            }
        } catch (RuntimeException ignored) {
            return Set.of();
        }
        // At least two distinct doors are needed for a path to join anything.
        if (starts.size() < 2) {
            return Set.of();
        }
        AABB bounds = mgr.borderBounds();
        BlockPos bell = mgr.getBellPos();
        // Lay from the bell outward, so each new door connects to the network
        // already laid instead of re-walking the whole settlement.
        if (bell != null) {
            starts.sort(Comparator.comparingDouble(start -> start.distSqr(bell)));
        }
        // Footfall counts per packed position; a village with no recorded heat prices all non-road
        // ground at full cost.
        Map<Long, Integer> heat = PathHeat.heat.getOrDefault(mgr.getVillageId(), Map.of());
        int warm = Config.IDLE_PATH_POINTS.get();
        Costs costs = new Costs(level, heat, warm);
        // path holds full positions for the result; joined holds height-free column keys and is
        // the goal set every later leg aims for.
        Set<Long> path = new HashSet<>();
        Set<Long> joined = new HashSet<>();
        // Grow one tree: each new door is routed to the nearest column already
        // on the network, and that leg is smoothed into straight runs where it
        // can be. Doors that cannot be reached within the budget are skipped.
        List<BlockPos> left = new ArrayList<>(starts);
        // The first door, which is the one closest to the bell when there is a bell, seeds the
        // network on its own.
        BlockPos first = left.remove(0);
        path.add(first.asLong());
        joined.add(col(first));
        int budget = MAX_STEPS_TOTAL;
        while (!left.isEmpty() && budget > 0) {
            // The nearest unjoined door wins, so a far-flung house cannot
            // yank the road out to itself while closer ones wait.
            BlockPos s = null;
            double sBest = Double.MAX_VALUE;
            // Distance is Manhattan in x and z from the door to the closest joined column, so it
            // shrinks as legs are added.
            for (BlockPos p : left) {
                double d = nearestColumn(joined, p);
                if (d < sBest) {
                    sBest = d;
                    s = p;
                }
            }
            left.remove(s);
            // A door whose column an earlier leg already passed through needs no leg of its own.
            if (joined.contains(col(s))) {
                continue;
            }
            // A one-element array lets route() report the nodes it expanded even when it fails, so
            // failed searches still draw down the total budget.
            int[] spent = {0};
            List<BlockPos> route = route(level, s, joined, rooms, bounds, costs,
                    Math.min(MAX_STEPS_PER_ROUTE, budget), spent);
            budget -= spent[0];
            // An unreachable door is dropped for this plan; it is not retried later in the loop.
            if (route == null) {
                continue;
            }
            for (BlockPos p : smooth(level, route, rooms, costs)) {
                path.add(p.asLong());
                joined.add(col(p));
            }
        }
        return widen(level, path, rooms);
    }

    /**
     * Grows the spine into a road by adding up to width - 1 cells to the south
     * and/or east of each cell. A neighbour is only added when it, too, is
     * walkable ground within one block of height and outside any room.
     */
    private static Set<Long> widen(ServerLevel level, Set<Long> path, List<AABB> rooms) {
        // Width in cells across the road; falls back to 2 when the config value cannot be read.
        int w;
        try {
            w = Config.IDLE_PATH_WIDTH.get();
        } catch (IllegalStateException e) {
            w = 2;
        }
        if (w <= 1) {
            return path;
        }
        // Column set of the spine, used to tell which way each cell's neighbours run regardless of
        // their height.
        Set<Long> cols = new HashSet<>();
        for (long k : path) {
            cols.add(col(BlockPos.of(k)));
        }
        Set<Long> out = new HashSet<>(path);
        // Only spine cells are widened, and cells added here do not widen further. Example with
        // width 3: a cell on an east-west run adds the ground one and two blocks south of it, each
        // checked by addSide().
        for (long k : path) {
            BlockPos p = BlockPos.of(k);
            // Widen across the direction of travel: runs along X grow south,
            // runs along Z grow east, corners and lone cells grow both ways.
            boolean alongX = cols.contains(col(p.east())) || cols.contains(col(p.west()));
            boolean alongZ = cols.contains(col(p.south())) || cols.contains(col(p.north()));
            boolean south = alongX || !alongZ;
            boolean east = alongZ || !alongX;
            for (int i = 1; i < w; i++) {
                if (south) {
                    addSide(level, p, p.south(i), rooms, out);
                }
                if (east) {
                    addSide(level, p, p.east(i), rooms, out);
                }
            }
        }
        return out;
    }

    private static void addSide(ServerLevel level, BlockPos from, BlockPos at,
                                List<AABB> rooms, Set<Long> out) {
        // Height is compared with the spine cell, not with the side cell before it, so a side cell
        // two blocks out can still be added when the one between it and the spine was refused.
        BlockPos g = ground(level, at);
        if (g != null && Math.abs(g.getY() - from.getY()) <= 1
                && !inRoom(g, rooms) && walkable(level, g)) {
            out.add(g.asLong());
        }
    }

    /**
     * The door's street: the walkable ground one step out of the door, within
     * a block of the door's floor. A side whose second step out is also open
     * ground is preferred; otherwise the first usable side is returned.
     */
    private static BlockPos outside(ServerLevel level, BlockPos door, List<AABB> walls) {
        // Holds the first usable side in case no side passes the two-step test.
        BlockPos best = null;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos in = door.relative(d);
            // Skips the side that leads back into the building's room box.
            if (inRoom(in, walls)) {
                continue;
            }
            BlockPos g = ground(level, in);
            // The door's floor is taken as one block below the door position; ground more than one
            // block above or below that floor is refused.
            if (g == null || !walkable(level, g) || Math.abs(g.getY() - (door.getY() - 1)) > 1) {
                continue;
            }
            // Looks two steps out, to prefer a side that opens onto walkable ground outside the
            // building.
            BlockPos beyond = ground(level, door.relative(d, 2));
            if (beyond != null && walkable(level, beyond) && !inRoom(beyond, walls)) {
                return g;
            }
            if (best == null) {
                best = g;
            }
        }
        return best;
    }

    /**
     * Smallest Manhattan distance in x and z from p to any packed column; returns Double.MAX_VALUE
     * for an empty set.
     */
    private static double nearestColumn(Set<Long> cols, BlockPos p) {
        double best = Double.MAX_VALUE;
        for (long c : cols) {
            // Unpacks col(): the high 32 bits are x, and the low 32 bits cast to int recover z
            // with its sign.
            int x = (int) (c >> 32);
            int z = (int) c;
            double d = Math.abs(x - p.getX()) + Math.abs(z - p.getZ());
            if (d < best) {
                best = d;
            }
        }
        return best;
    }

    /**
     * The one cost table every leg is measured with, so the tree and the
     * smoother cannot disagree about which ground is cheap: an existing road is
     * cheapest, well-worn ground is cheaper than open ground.
     */
    private record Costs(ServerLevel level, Map<Long, Integer> heat, int warm) {
        /**
         * Price of entering a cell. The lowest price, 0.35, is also the per-block factor guess()
         * uses, so the heuristic never overestimates. Example with warm 10: footfall of 30 or more
         * costs 0.45, 10 to 29 costs 0.6, and below 10 costs 1.0.
         */
        double at(BlockPos g) {
            BlockState s = level.getBlockState(g);
            if (Roads.tier(s.getBlock()) != Roads.Tier.NONE) {
                return 0.35;
            }
            int h = heat.getOrDefault(g.asLong(), 0);
            // Only ground that folk actually use is worth walking on: a block
            // or two of footfall must not outbid a straight route through a
            // field.
            return h >= warm * 3 ? 0.45 : h >= warm ? 0.6 : 1.0;
        }
    }

    /**
     * Queue entry holding the cost paid so far and the estimated cost left; the queue orders
     * entries by their sum.
     */
    private record Node(BlockPos pos, double cost, double guess) {
    }

    /**
     * Four straight moves, then four diagonals.
     */
    private static final int[][] STEPS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    /**
     * A* from a door's street cell to any joined column. Returns the cells from the reached
     * network cell back to start, or null when the queue empties or maxSteps expansions are used;
     * spent[0] grows by one per expansion.
     */
    private static List<BlockPos> route(ServerLevel level, BlockPos start, Set<Long> goal,
                                        List<AABB> rooms, AABB bounds, Costs costs,
                                        int maxSteps, int[] spent) {
        // aim only steers the heuristic towards the nearest joined column; reaching any other
        // joined column also ends the search.
        BlockPos aim = null;
        double best = Double.MAX_VALUE;
        for (long c : goal) {
            int x = (int) (c >> 32);
            int z = (int) c;
            double d = Math.abs(x - start.getX()) + Math.abs(z - start.getZ());
            if (d < best) {
                best = d;
                aim = new BlockPos(x, start.getY(), z);
            }
        }
        BlockPos target = aim;
        PriorityQueue<Node> open = new PriorityQueue<>(
                Comparator.comparingDouble(n -> n.cost() + n.guess()));
        Map<Long, Double> paid = new HashMap<>();
        Map<Long, BlockPos> from = new HashMap<>();
        open.add(new Node(start, 0, guess(start, target)));
        paid.put(start.asLong(), 0.0);
        while (!open.isEmpty() && spent[0] < maxSteps) {
            Node n = open.poll();
            BlockPos p = n.pos();
            // Stale queue entries, left behind when a cheaper path to the same cell was found
            // later, are skipped without counting against the budget.
            if (n.cost() > paid.getOrDefault(p.asLong(), Double.MAX_VALUE)) {
                continue;
            }
            spent[0]++;
            // The goal test is by column, so the leg ends at whatever height the ground has there.
            if (goal.contains(col(p))) {
                List<BlockPos> out = new ArrayList<>();
                // Follows the from links back to start, which has no predecessor, so the list runs
                // network end first.
                for (BlockPos q = p; q != null; q = from.get(q.asLong())) {
                    out.add(q);
                }
                return out;
            }
            for (int[] st : STEPS) {
                boolean diagonal = st[0] != 0 && st[1] != 0;
                BlockPos g = step(level, p, st[0], st[1], goal, rooms, bounds);
                if (g == null) {
                    continue;
                }
                // A diagonal must stay level and not slip between two blocked
                // corners.
                if (diagonal && (step(level, p, st[0], 0, goal, rooms, bounds) == null
                        || step(level, p, 0, st[1], goal, rooms, bounds) == null
                        || g.getY() != p.getY())) {
                    continue;
                }
                // Climbing a block costs something, so flatter routes win.
                double c = n.cost() + costs.at(g) * (diagonal ? 1.414 : 1.0)
                        + (g.getY() != p.getY() ? 1.0 : 0.0);
                // Only strictly cheaper arrivals are recorded, so each cell's predecessor stays
                // the one on its cheapest known path.
                if (c < paid.getOrDefault(g.asLong(), Double.MAX_VALUE)) {
                    paid.put(g.asLong(), c);
                    from.put(g.asLong(), p);
                    open.add(new Node(g, c, guess(g, target)));
                }
            }
        }
        return null;
    }

    /**
     * Moves one column over onto the ground there. Refuses a climb or drop of more than one block,
     * ground outside the village bounds (checked with 64 blocks of vertical slack) and unwalkable
     * ground; a null bounds box imposes no limit.
     */
    private static BlockPos step(ServerLevel level, BlockPos p, int dx, int dz,
                                 Set<Long> goal, List<AABB> rooms, AABB bounds) {
        BlockPos g = ground(level, p.offset(dx, 0, dz));
        if (g == null || Math.abs(g.getY() - p.getY()) > 1) {
            return null;
        }
        if (bounds != null && !bounds.inflate(0, 64, 0).contains(g.getCenter())) {
            return null;
        }
        if (!walkable(level, g)) {
            return null;
        }
        // Stepping into a room is only allowed on a goal column.
        if (inRoom(g, rooms) && !goal.contains(col(g))) {
            return null;
        }
        return g;
    }

    /**
     * Octile distance scaled by the cheapest cell price. Example: dx 5 and dz 3 give 0.35 × (5 +
     * 0.414 × 3) ≈ 2.18.
     */
    private static double guess(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.getX() - b.getX());
        int dz = Math.abs(a.getZ() - b.getZ());
        return 0.35 * (Math.max(dx, dz) + 0.414 * Math.min(dx, dz));
    }

    /**
     * String-pulls the route: from each kept cell, jump to the farthest later
     * cell (up to {@link #SMOOTH_SPAN} ahead) reachable by a walkable straight
     * line that costs no more than about the route it replaces.
     */
    private static List<BlockPos> smooth(ServerLevel level, List<BlockPos> route,
                                         List<AABB> rooms, Costs costs) {
        List<BlockPos> out = new ArrayList<>();
        // Starts at the route's first cell, which is the network end.
        out.add(route.get(0));
        int i = 0;
        while (i < route.size() - 1) {
            // Tries the farthest cell first and walks back; j never drops below i + 2 in this
            // loop, since a single step needs no shortcut.
            int j = Math.min(route.size() - 1, i + SMOOTH_SPAN);
            List<BlockPos> run = null;
            while (j > i + 1) {
                run = line(level, route.get(i), route.get(j), rooms);
                // The straight cut is only taken when it is not noticeably
                // dearer than the route, so roads and worn ground are kept.
                if (run != null && cost(run, costs) <= cost(route.subList(i, j + 1), costs) * 1.15 + 0.01) {
                    break;
                }
                run = null;
                j--;
            }
            if (run == null) {
                // Falls back to the next cell; a diagonal step becomes a two-step 4-connected run
                // through one corner.
                j = i + 1;
                run = line(level, route.get(i), route.get(j), rooms);
            }
            if (run == null) {
                // No walkable line even to the next cell: keep the route's own
                // step as is.
                run = List.of(route.get(i), route.get(j));
            }
            // Skips the run's first cell, which is already in out, and any cell an earlier run
            // added.
            for (int k = 1; k < run.size(); k++) {
                if (!out.contains(run.get(k))) {
                    out.add(run.get(k));
                }
            }
            // Continues from the cell the run ended on; each pass advances i by at least one, so
            // the loop ends.
            i = j;
        }
        return out;
    }

    /**
     * Sums the price of every cell after the first, plus 1 for each change of height, matching
     * route()'s step cost without the diagonal factor.
     */
    private static double cost(List<BlockPos> cells, Costs costs) {
        double c = 0;
        for (int k = 1; k < cells.size(); k++) {
            c += costs.at(cells.get(k)) + (cells.get(k).getY() != cells.get(k - 1).getY() ? 1.0 : 0.0);
        }
        return c;
    }

    /**
     * Walks a 4-connected line from {@code a} to {@code b} over the ground's
     * current height, refusing any cell that is not walkable, climbs more than
     * one block, or lies in a room (other than {@code b}). Returns
     * {@code null} when the straight cut is not walkable all the way.
     */
    private static List<BlockPos> line(ServerLevel level, BlockPos a, BlockPos b,
                                       List<AABB> rooms) {
        List<BlockPos> out = new ArrayList<>();
        out.add(a);
        int x = a.getX();
        int z = a.getZ();
        int dx = Math.abs(b.getX() - x);
        int dz = Math.abs(b.getZ() - z);
        int sx = Integer.signum(b.getX() - x);
        int sz = Integer.signum(b.getZ() - z);
        // ex and ez count the steps taken on each axis. Example from (0,0) to (2,1): the steps go
        // to x 1, then x 2, then z 1. With dz 0 the test always picks x, and with dx 0 the ex < dx
        // guard always picks z.
        int ex = 0;
        int ez = 0;
        BlockPos prev = a;
        // A 4-connected line needs exactly dx + dz single-axis steps.
        for (int n = 0; n < dx + dz; n++) {
            // Pick the axis to step by comparing progress with integer
            // cross-multiplication.
            if ((ex + 1) * dz <= (ez + 1) * dx && ex < dx) {
                x += sx;
                ex++;
            } else {
                z += sz;
                ez++;
            }
            // ground() uses only x and z of this probe; prev's height is the reference for the
            // one-block climb limit.
            BlockPos g = ground(level, new BlockPos(x, prev.getY(), z));
            if (g == null || Math.abs(g.getY() - prev.getY()) > 1
                    || !walkable(level, g)) {
                return null;
            }
            if (inRoom(g, rooms) && !g.equals(b)) {
                return null;
            }
            out.add(g);
            prev = g;
        }
        return out;
    }

    /** The topmost motion-blocking (non-leaf) block of the column, or {@code null} if unloaded. */
    static BlockPos ground(ServerLevel level, BlockPos at) {
        // Callers treat null as a blocked cell.
        if (!level.isLoaded(at)) {
            return null;
        }
        // The heightmap gives the first free Y above the top blocking block, so minus 1 is the
        // surface block itself; the Y of at is ignored.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.getX(), at.getZ()) - 1;
        return new BlockPos(at.getX(), y, at.getZ());
    }

    /**
     * A path cell needs solid footing (or a dirt path), must not be farmland,
     * logs, leaves or fluid, and needs two clear cells above it.
     */
    static boolean walkable(ServerLevel level, BlockPos g) {
        BlockState s = level.getBlockState(g);
        // Needs a full top face, or a dirt path, which is accepted explicitly.
        if (!s.isFaceSturdy(level, g, Direction.UP) && !s.is(Blocks.DIRT_PATH)) {
            return false;
        }
        if (s.is(Blocks.FARMLAND) || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)) {
            return false;
        }
        if (!s.getFluidState().isEmpty()) {
            return false; // no dry path over water
        }
        BlockState up = level.getBlockState(g.above());
        BlockState up2 = level.getBlockState(g.above(2));
        // The block above may be a replaceable plant but not a fluid; the one above that only
        // needs to be air or replaceable.
        return (up.isAir() || (up.canBeReplaced() && up.getFluidState().isEmpty()))
                && (up2.isAir() || up2.canBeReplaced());
    }

    private static boolean inRoom(BlockPos p, List<AABB> rooms) {
        // Tests the block's centre, so a block counts as inside when its middle lies in any box.
        Vec3 c = p.getCenter();
        for (AABB r : rooms) {
            if (r.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private static long col(BlockPos p) {
        // Packs x into the high 32 bits and z into the low 32; masking z stops a negative z from
        // sign-extending over x. Example: x 3 and z -1 give 0x00000003FFFFFFFF.
        return ((long) p.getX() << 32) | (p.getZ() & 0xFFFFFFFFL);
    }

    /**
     * Drops the cached plan so that the next cells() call replans.
     */
    static void forget(UUID village) {
        nets.remove(village);
    }
}
