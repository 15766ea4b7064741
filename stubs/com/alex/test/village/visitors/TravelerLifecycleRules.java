// Stand-in for the host villages mod: TravelerLifecycleRules, when visitors come (plain rules).
package com.alex.test.village.visitors;

public final class TravelerLifecycleRules {
    /** Mornings after founding before the first merchant may come. */
    public static final int FIRST_MORNING = 2;
    /** Chance of a merchant on a morning, and what each morning without one adds. */
    public static final double BASE_CHANCE = 0.2;
    public static final double PER_MORNING = 0.1;

    private TravelerLifecycleRules() {}

    /**
     * Chance the merchant comes this morning, from the visits so far, the mornings since the last
     * visit and the mornings since the village was founded.
     */
    public static double merchantChanceForMorning(int merchantCount, int merchantMornings, int foundingMorning) {
        if (foundingMorning < FIRST_MORNING) return 0.0;
        if (merchantCount == 0) return 1.0;
        return Math.min(1.0, BASE_CHANCE + PER_MORNING * merchantMornings);
    }
}
