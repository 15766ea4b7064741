// Stand-in for Minecraft: VoxelShape (plain: a block's collision shape, either empty or the full cube).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    private VoxelShape(AABB box) { this.box = box; }

    public boolean isEmpty() { return box == null; }
}
