// Stand-in for the host villages mod: VillagerModel, the village's record of one villager (plain state, no AI; its walk:
// a route over the village's walk graph from AStarPathfinder, followed point by point by the entity's navigation, through
// the doors on the way, which RouteDoorHandler opens and closes behind it; the village holds it inside its graph).
package com.alex.test.village;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.VillagerBrain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;

public class VillagerModel {
    /** How far off the graph a goal may be: the route ends at the nearest node and the villager walks on from there. */
    public static final int OFF_GRAPH = 16;
    public final UUID npcId;
    private String name;
    private NpcEntity puppet;
    private final VillagerBrain brain;
    private BlockPos lastSeenSpot;
    private ResourceKey<Level> lastSeenDimension;
    private BlockPos reservedSleepSpot;
    private BlockPos moveGoal;
    private float moveSpeed;
    private final Set<Long> avoided = new HashSet<>();
    private boolean awaitingPath;
    private boolean brainSuspended;
    private int stuckRepaths;
    /** The route's points, the next one to walk to, and the point the navigation was last sent to. */
    private List<BlockPos> route = List.of();
    private int next;
    private BlockPos sentTo;
    /** Doors this villager opened on its way, to be closed behind it. */
    private final List<BlockPos> openedDoors = new ArrayList<>();

    public VillagerModel(UUID npcId, String name) {
        this.npcId = npcId;
        this.name = name;
        this.brain = new VillagerBrain(this);
    }

    /** A model for a villager in the world; it follows the entity, and its brain reads what the entity's data kept. */
    public VillagerModel(NpcEntity npc) {
        this(npc.getNpcId(), npc.givenName() != null ? npc.givenName() : npc.getName().getString());
        attach(npc);
        brain.loadFrom(npc.getBrainData());
    }

    /** The villager's name: its entity's given name while loaded (as the brain data holds it), else the last one seen. */
    public String name() {
        if (puppet != null && puppet.givenName() != null) name = puppet.givenName();
        return name;
    }

    /** The entity while it is loaded, else null. */
    public NpcEntity puppet() { return puppet; }

    public void attach(NpcEntity npc) {
        this.puppet = npc;
        if (npc != null) seen(npc.blockPosition(), npc.level().dimension());
    }

    public void detach() { this.puppet = null; }

    public VillagerBrain brain() { return brain; }

    public void seen(BlockPos at, ResourceKey<Level> dimension) {
        this.lastSeenSpot = at == null ? null : at.immutable();
        this.lastSeenDimension = dimension;
    }

    public BlockPos lastSeenSpot() { return lastSeenSpot; }
    public ResourceKey<Level> lastSeenDimension() { return lastSeenDimension; }

    public BlockPos reservedSleepSpot() { return reservedSleepSpot; }

    public BlockPos moveGoal() { return moveGoal; }
    public boolean isMoving() { return moveGoal != null && !awaitingPath; }
    public boolean isAwaitingPath() { return awaitingPath; }
    public boolean isBrainSuspended() { return brainSuspended; }
    public int stuckRepaths() { return stuckRepaths; }

    /**
     * Asks to walk to the goal over the graph: a route from the node under the villager (straight to the goal's node when
     * it stands off the graph) to the node nearest the goal, kept off the excluded nodes, and when smooth with the nodes
     * between two in a straight line left out (never a door); from its end the villager walks on onto the goal. False when
     * the goal is more than OFF_GRAPH blocks off the graph or no route joins them.
     */
    public boolean requestMoveTo(NavGraph graph, BlockPos goal, float speed, boolean resetStuck,
                                 boolean smooth, Set<Long> excluded) {
        if (goal == null || graph == null) return false;
        NavNode end = graph.nearestRoutable(goal, 2, 2);
        if (end == null) end = graph.nearestRoutable(goal, OFF_GRAPH, OFF_GRAPH / 2);
        if (end == null) return false;
        BlockPos from = puppet != null ? NavGraph.feetCell(puppet) : lastSeenSpot;
        NavNode start = from == null ? null : graph.nearestRoutable(from, 2, 2);
        List<NavNode> path = start == null ? List.of(end) : AStarPathfinder.findPath(graph, start, end, excluded);
        if (path == null) return false;
        Set<Long> doors = new HashSet<>();
        if (puppet != null)
            for (NavNode n : path) if (puppet.level().getBlockState(n.feetPos()).getBlock() instanceof DoorBlock) doors.add(n.key());
        if (smooth) path = AStarPathfinder.smooth(graph, path, doors);
        List<BlockPos> points = new ArrayList<>();
        for (NavNode n : path) points.add(n.feetPos());
        // the last bit onto the goal itself, unless the route already ends beside it
        if (points.get(points.size() - 1).distSqr(goal) > 2) points.add(goal.immutable());
        this.route = points;
        this.next = 0;
        this.sentTo = null;
        this.moveGoal = goal.immutable();
        this.moveSpeed = speed;
        this.avoided.clear();
        if (excluded != null) this.avoided.addAll(excluded);
        if (resetStuck) stuckRepaths = 0;
        if (puppet != null) puppet.getNavigation().stop();
        return true;
    }

    public boolean requestMoveTo(NavGraph graph, BlockPos goal, float speed) {
        return requestMoveTo(graph, goal, speed, true, false, null);
    }

    public boolean requestMoveToDetailed(NavGraph graph, BlockPos goal, float speed) {
        return requestMoveTo(graph, goal, speed, true, true, null);
    }

    public boolean requestMoveToDetailedAvoiding(NavGraph graph, BlockPos goal, float speed, Set<Long> excluded) {
        return requestMoveTo(graph, goal, speed, true, true, excluded);
    }

    public void stopMoving() {
        moveGoal = null;
        awaitingPath = false;
        route = List.of();
        sentTo = null;
        if (puppet != null) puppet.getNavigation().stop();
    }

    /**
     * One tick of the walk, run by the village after the brain: doors it opened and has left two blocks behind are
     * closed; the navigation is sent on to the next point of the route (a door on it is opened once the villager is within
     * two blocks of it), and at the end it stops. Stopped short of a route point, it is blocked: it asks for a route again,
     * and after three tries it gives up.
     */
    public void tickMove(ServerLevel level, NavGraph graph) {
        NpcEntity npc = puppet;
        if (npc == null) return;
        for (Iterator<BlockPos> it = openedDoors.iterator(); it.hasNext(); ) {
            BlockPos door = it.next();
            if (door.equals(sentTo) || door.distToCenterSqr(npc.position()) <= 4.0) continue;
            it.remove();
            RouteDoorHandler.closeDoor(level, door, npc);
        }
        if (moveGoal == null || awaitingPath) return;
        if (sentTo != null && !npc.getNavigation().isDone()) {
            openAhead(level, npc);
            return;
        }
        if (sentTo != null && !(npc.getBlockX() == sentTo.getX() && npc.getBlockZ() == sentTo.getZ()
                && Math.abs(npc.getY() - sentTo.getY()) <= 1.0)) {
            // blocked: on the way, a new route; onto the goal itself, as close as it gets
            if (next < route.size() - 1 && ++stuckRepaths <= 3
                    && requestMoveTo(graph, moveGoal, moveSpeed, false, true, Set.copyOf(avoided))) return;
            stopMoving();
            return;
        }
        if (sentTo != null) next++;
        if (next >= route.size()) { stopMoving(); return; }
        sentTo = route.get(next);
        npc.getNavigation().moveTo(sentTo.getX() + 0.5, sentTo.getY(), sentTo.getZ() + 0.5, moveSpeed);
        openAhead(level, npc);
    }

    /** Opens the door the villager walks to, once it is within two blocks of it. */
    private void openAhead(ServerLevel level, NpcEntity npc) {
        var state = level.getBlockState(sentTo);
        if (!(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.OPEN)
                || sentTo.distToCenterSqr(npc.position()) > 4.0) return;
        RouteDoorHandler.setOpen(level, sentTo, true, npc);
        if (!openedDoors.contains(sentTo)) openedDoors.add(sentTo);
    }

    /** Keeps the villager inside the village: one with no node of the graph within four blocks is sent back to the nearest
     *  one, unless it is on its way back already; true when it had to be turned back. */
    public boolean enforceVillageBounds(NavGraph graph) {
        if (puppet == null || graph == null || graph.rootNode() == null) return false;
        boolean outside = !near(graph, NavGraph.feetCell(puppet));
        if (outside && (moveGoal == null || !near(graph, moveGoal))) {
            NavNode back = graph.nearestRoutable(puppet.blockPosition(), 64, 32);
            requestMoveTo(graph, back != null ? back.feetPos() : graph.rootNode().feetPos(), 0.6F);
        }
        return outside;
    }

    /** A node of the graph within four blocks of the spot (the spot's own first). */
    private static boolean near(NavGraph graph, BlockPos at) {
        return graph.nodeAt(at.getX(), at.getY(), at.getZ()) != null || graph.nearest(at, 4) != null;
    }

    /** True when a route over the graph joins the villager and the spot. */
    public boolean canReach(NavGraph graph, BlockPos to) {
        BlockPos from = puppet != null ? puppet.blockPosition() : lastSeenSpot;
        if (graph == null || from == null || to == null) return false;
        NavNode a = graph.nearestRoutable(from, 2, 2), b = graph.nearestRoutable(to, 2, 2);
        return a != null && b != null && graph.cells().reaches(a, b);
    }
}
