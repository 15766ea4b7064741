// Stand-in for Minecraft: FlatLayerInfo (plain: a layer of a flat world: a block and its thickness).
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLayerInfo {
    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) { this.height = height; this.block = block; }

    public int getHeight() { return height; }
    public BlockState getBlockState() { return block.defaultBlockState(); }
    @Override public String toString() { return (height != 1 ? height + "*" : "") + block.getIdString(); }
}
