// Stand-in for the host villages mod: VillagerModel, the village's record of one villager (plain state, no AI).
package com.alex.test.village;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.VillagerBrain;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class VillagerModel {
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

    /** Asks to walk to the goal over the graph; false when the goal is off the graph. */
    public boolean requestMoveTo(NavGraph graph, BlockPos goal, float speed, boolean resetStuck,
                                 boolean smooth, Set<Long> excluded) {
        if (goal == null || graph == null) return false;
        if (graph.nearestRoutable(goal, 2, 2) == null) return false;
        this.moveGoal = goal.immutable();
        this.moveSpeed = speed;
        this.avoided.clear();
        if (excluded != null) this.avoided.addAll(excluded);
        if (resetStuck) stuckRepaths = 0;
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
    }

    /** Keeps the villager inside the village; true when it had to be turned back. */
    public boolean enforceVillageBounds(NavGraph graph) {
        if (puppet == null || graph == null || graph.rootNode() == null) return false;
        boolean outside = graph.nearest(puppet.blockPosition(), 4) == null;
        if (outside) moveGoal = graph.rootNode().feetPos();
        return outside;
    }

    /** True when a route over the graph joins the villager and the spot. */
    public boolean canReach(NavGraph graph, BlockPos to) {
        BlockPos from = puppet != null ? puppet.blockPosition() : lastSeenSpot;
        if (graph == null || from == null || to == null) return false;
        NavNode a = graph.nearestRoutable(from, 2, 2), b = graph.nearestRoutable(to, 2, 2);
        return a != null && b != null && graph.cells().reaches(a, b);
    }
}
