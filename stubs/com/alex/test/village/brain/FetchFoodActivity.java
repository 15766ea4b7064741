// Stand-in for the host villages mod: FetchFoodActivity, a food run to the Storage (plain: the
// food is taken through the supply restocker; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.supplies.StorageSupplyRestocker;

public class FetchFoodActivity extends FetchFromStorageActivity {
    /** Food items a full run brings back; a bedtime top-up brings fewer. */
    public static final int FULL_RUN = 16;
    public static final int TOP_UP = 4;

    public FetchFoodActivity() {
        this(FULL_RUN);
    }

    private FetchFoodActivity(int amount) {
        super("fetching food", StorageBuilding.ResourceType.FOOD, amount);
    }

    /** A small food run before bed. */
    public static FetchFoodActivity topUp() {
        return new FetchFoodActivity(TOP_UP);
    }

    /** At the Storage: the restocker moves the villager's share of food into its pockets. */
    @Override
    public boolean transact(Context ctx) {
        if (storage == null) storage = selectStorage(ctx);
        int got = StorageSupplyRestocker.restockFood(ctx, storage);
        if (got > 0) taken += got;
        return got > 0;
    }
}
