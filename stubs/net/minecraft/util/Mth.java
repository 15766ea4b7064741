// Stand-in for Minecraft: Mth (small math helpers).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** A fixed hash of a position, the same every run (used to pick a stable variant per block). */
    public static long getSeed(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static double clamp(double v, double lo, double hi) { return Math.min(Math.max(v, lo), hi); }
}
