// Stand-in for the host villages mod: NavNode, one walkable cell of a village's navigation graph.
package com.alex.test.village;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public class NavNode {
    public final int x;
    public final int z;
    /** The y of the air block the villager's feet are in. */
    public final int feetY;
    /** The y the villager stands at (feetY, or a little higher on slabs). */
    public final double standY;
    /** The block walked on, or null when unknown. */
    public final Block surfaceBlock;
    private boolean routable = true;
    private boolean avoidedSurface;

    public NavNode(int x, int feetY, int z, double standY, Block surfaceBlock) {
        this.x = x;
        this.feetY = feetY;
        this.z = z;
        this.standY = standY;
        this.surfaceBlock = surfaceBlock;
    }

    public NavNode(int x, int feetY, int z, Block surfaceBlock) { this(x, feetY, z, feetY, surfaceBlock); }

    public BlockPos feetPos() { return new BlockPos(x, feetY, z); }

    public boolean isRoutable() { return routable; }

    /** Surfaces villagers keep off unless they must (farmland, crops...). */
    public boolean isAvoidedSurface() { return avoidedSurface; }

    public long key() { return BlockPos.asLong(x, feetY, z); }

    @Override
    public String toString() { return "NavNode[" + x + ", " + feetY + ", " + z + "]"; }
}
