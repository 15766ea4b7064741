// Stand-in for Minecraft: FlatLevelGeneratorSettings (plain: the layers of a flat world, bottom first).
package net.minecraft.world.level.levelgen.flat;

import java.util.List;

public class FlatLevelGeneratorSettings {
    private final List<FlatLayerInfo> layers;

    public FlatLevelGeneratorSettings(List<FlatLayerInfo> layers) { this.layers = List.copyOf(layers); }

    public List<FlatLayerInfo> getLayersInfo() { return layers; }
}
