// Stand-in for the host villages mod: IntelligenceLearning, the learning speed from level and intelligence.
package com.alex.test.village.stats;

public class IntelligenceLearning {
    /** Speed factor: intelligence helps, higher levels learn slower. */
    public static float speed(int level, float intelligence) {
        return (1f + intelligence / 100f) / (1f + level * 0.1f);
    }
}
