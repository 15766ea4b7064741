// Stand-in for Minecraft: DimensionType (plain: a dimension's build height range and sky).
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height, boolean hasSkyLight) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, true);

    /** Where a dimension's files live: the world folder for the overworld, DIM-1 / DIM1 for nether and end, dimensions/ns/path otherwise. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) return root;
        if (dimension == Level.NETHER) return root.resolve("DIM-1");
        if (dimension == Level.END) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
