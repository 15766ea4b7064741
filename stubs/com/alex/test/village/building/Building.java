// Stand-in for the host villages mod: Building, a room of the village marked by an item frame (plain: shape held in fields).
package com.alex.test.village.building;

import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Building {
    private final UUID itemFrameId;
    private final BlockPos itemFramePos;
    private BlockPos shellMin;
    private BlockPos shellMax;
    private BlockPos doorPos;
    private String displayName;
    private boolean valid = true;
    private UUID villageId;
    /** Work blocks of the room (chests, furnaces, beds...). */
    protected final Set<BlockPos> functionalBlocks = new LinkedHashSet<>();
    /** Floor cells villagers walk on inside the room. */
    protected final Set<BlockPos> navMeshBlocks = new LinkedHashSet<>();

    /** A room between two corners (inclusive), entered by its door. */
    public Building(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        this.itemFrameId = itemFrameId;
        this.itemFramePos = itemFramePos;
        this.shellMin = shellMin;
        this.shellMax = shellMax;
        this.doorPos = doorPos;
        this.displayName = displayName;
        for (int x = shellMin.getX() + 1; x < shellMax.getX(); x++)
            for (int z = shellMin.getZ() + 1; z < shellMax.getZ(); z++)
                navMeshBlocks.add(new BlockPos(x, shellMin.getY() + 1, z));
    }

    public UUID getItemFrameId() { return itemFrameId; }
    public BlockPos getItemFramePos() { return itemFramePos; }
    public BlockPos shellMin() { return shellMin; }
    public BlockPos shellMax() { return shellMax; }
    public BlockPos getDoorPos() { return doorPos; }
    public String getDisplayName() { return displayName; }
    public boolean isValid() { return valid; }
    public void setVillageId(UUID id) { this.villageId = id; }

    public Set<BlockPos> getFunctionalBlocks() { return functionalBlocks; }
    public Set<BlockPos> getNavMeshBlocks() { return navMeshBlocks; }
    public void addFunctionalBlock(BlockPos pos) { functionalBlocks.add(pos.immutable()); }

    public AABB roomBox() {
        return new AABB(shellMin.getX(), shellMin.getY(), shellMin.getZ(),
                shellMax.getX() + 1, shellMax.getY() + 1, shellMax.getZ() + 1);
    }

    /** Inside the shell, walls included. */
    public boolean isInRoom(BlockPos p) {
        return p.getX() >= shellMin.getX() && p.getX() <= shellMax.getX()
                && p.getY() >= shellMin.getY() && p.getY() <= shellMax.getY()
                && p.getZ() >= shellMin.getZ() && p.getZ() <= shellMax.getZ();
    }

    /** Inside the shell or within two blocks of it. */
    public boolean isNearRoom(BlockPos p) {
        return p.getX() >= shellMin.getX() - 2 && p.getX() <= shellMax.getX() + 2
                && p.getY() >= shellMin.getY() - 2 && p.getY() <= shellMax.getY() + 2
                && p.getZ() >= shellMin.getZ() - 2 && p.getZ() <= shellMax.getZ() + 2;
    }

    /** Where to stand to use a container: the routable cell beside it nearest to from. */
    public BlockPos getWalkTargetBeside(BlockPos container, NavGraph graph, BlockPos from) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = container.relative(d);
            for (int dy = -1; dy <= 0; dy++) {
                BlockPos at = new BlockPos(side.getX(), side.getY() + dy, side.getZ());
                NavNode n = graph == null ? null : graph.nodeAt(at.getX(), at.getY(), at.getZ());
                boolean ok = n != null ? n.isRoutable() : navMeshBlocks.contains(at);
                if (!ok) continue;
                double dist = from == null ? 0 : at.distSqr(from);
                if (dist < bestD) { bestD = dist; best = at; }
            }
        }
        return best;
    }
}
