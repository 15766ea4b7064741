// Stand-in for the host villages mod: Building, a room of the village marked by an item frame (plain: shape held in fields).
package com.alex.test.village.building;

import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
    /** Whether the building counts: its frame holds its token. */
    public void setValid(boolean valid) { this.valid = valid; }
    public void setVillageId(UUID id) { this.villageId = id; }
    public UUID getVillageId() { return villageId; }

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

    /** The building as the host saves it with its village: its kind, shape and work blocks. */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("Type", getClass().getSimpleName());
        t.putUUID("Frame", itemFrameId);
        t.putLong("FramePos", itemFramePos.asLong());
        t.putLong("Min", shellMin.asLong());
        t.putLong("Max", shellMax.asLong());
        t.putLong("Door", doorPos.asLong());
        t.putString("Name", displayName);
        t.putBoolean("Valid", valid);
        t.putLongArray("Blocks", functionalBlocks.stream().mapToLong(BlockPos::asLong).toArray());
        return t;
    }

    /** Loads what a kind of building saves beyond the shape (its beds, stations ...). */
    protected void loadAdditional(CompoundTag t) { }

    /** A building rebuilt from its saved record, of its own kind. */
    public static Building load(CompoundTag t) {
        UUID frame = t.getUUID("Frame");
        BlockPos at = BlockPos.of(t.getLong("FramePos")), min = BlockPos.of(t.getLong("Min")), max = BlockPos.of(t.getLong("Max")),
                door = BlockPos.of(t.getLong("Door"));
        Building b;
        try {
            b = t.getString("Type").equals("MineBuilding")
                    ? new MineBuilding(frame, at, min, max, door, t.getString("Name"), BlockPos.of(t.getLong("Mouth")), Direction.byName(t.getString("Shaft")))
                    : (Building) Class.forName(Building.class.getPackageName() + "." + t.getString("Type"))
                            .getConstructor(UUID.class, BlockPos.class, BlockPos.class, BlockPos.class, BlockPos.class, String.class)
                            .newInstance(frame, at, min, max, door, t.getString("Name"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No building of the kind " + t.getString("Type"), e);
        }
        b.valid = t.getBoolean("Valid");
        for (long p : t.getLongArray("Blocks")) b.functionalBlocks.add(BlockPos.of(p));
        b.loadAdditional(t);
        return b;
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
