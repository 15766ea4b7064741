// Stand-in for the host villages mod: HungerSystem, the hunger thresholds (plain comparisons).
package com.alex.test.village.stats;

public class HungerSystem {
    private final float lowBelow;
    private final float criticalBelow;
    private final int reserveLowBelow;

    public HungerSystem() { this(40f, 15f, 3); }

    public HungerSystem(float lowBelow, float criticalBelow, int reserveLowBelow) {
        this.lowBelow = lowBelow;
        this.criticalBelow = criticalBelow;
        this.reserveLowBelow = reserveLowBelow;
    }

    public boolean isLow(VillagerStats stats) { return stats.hunger < lowBelow; }
    public boolean isCritical(VillagerStats stats) { return stats.hunger < criticalBelow; }
    /** True when a villager carries fewer food items than the reserve. */
    public boolean isFoodReserveLow(int carried) { return carried < reserveLowBelow; }
}
