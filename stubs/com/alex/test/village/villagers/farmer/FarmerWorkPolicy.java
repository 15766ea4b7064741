// Stand-in for the host villages mod: FarmerWorkPolicy (which kind of field work a farmer takes next).
package com.alex.test.village.villagers.farmer;

public final class FarmerWorkPolicy {
    /** A kind of field work. */
    public enum Choice { PLANT, RETILL, HARVEST, EXPAND, NONE }

    private FarmerWorkPolicy() {}

    /**
     * A {@code confirmed} restore re-tills first. With two or more other farmers planting comes first;
     * otherwise harvesting, then planting and re-tilling, and expanding only for a lone farmer.
     * NONE when there is nothing to do.
     */
    static Choice choose(boolean confirmed, boolean harvest, boolean plant, boolean retill, boolean expand, int otherFarmers) {
        if (confirmed && retill) return Choice.RETILL;
        if (otherFarmers >= 2) {
            if (plant) return Choice.PLANT;
            if (retill) return Choice.RETILL;
            return harvest ? Choice.HARVEST : Choice.NONE;
        }
        if (harvest) return Choice.HARVEST;
        if (plant) return Choice.PLANT;
        if (retill) return Choice.RETILL;
        return expand && otherFarmers == 0 ? Choice.EXPAND : Choice.NONE;
    }
}
