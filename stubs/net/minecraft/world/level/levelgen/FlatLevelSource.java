// Stand-in for Minecraft: FlatLevelSource (plain: a flat world generator with its layer settings; a new chunk gets the layers).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) { this.settings = settings; }

    public FlatLevelGeneratorSettings settings() { return settings; }

    /** Lays the layers in every column of the chunk, from the bottom of the world up. */
    @Override
    public void fill(Level level, ChunkPos pos) {
        int y = level.getMinBuildHeight();
        for (FlatLayerInfo layer : settings.getLayersInfo()) {
            BlockState state = layer.getBlockState();
            for (int i = 0; i < layer.getHeight(); i++, y++)
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++)
                        level.setBlock(new BlockPos((pos.x << 4) + x, y, (pos.z << 4) + z), state, Block.UPDATE_CLIENTS);
        }
    }
}
