// Stand-in for the host villages mod: FieldPickup (a defender picking up battle drops; state only, no AI).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import java.util.UUID;
import net.minecraft.world.entity.item.ItemEntity;

public class FieldPickup {
    /** Tag that the host puts on an item dropped in a village's fight: the village id. */
    public static final String VILLAGE_TAG = "zentetra_field_drop";

    private boolean carryingLoot;
    private DepositActivity deposit;

    public FieldPickup() {}

    /** True when the item on the ground is a drop of this village's fight. */
    public static boolean isFor(ItemEntity item, UUID village) {
        return item != null && village != null && item.isAlive()
                && village.toString().equals(item.getPersistentData().getString(VILLAGE_TAG));
    }

    /** One step: while carrying loot, deposit it when there is something to put away. */
    Activity.Status tick(Activity.Context ctx) {
        if (!carryingLoot) return Activity.Status.DONE;
        if (DepositActivity.countDepositable(ctx) <= 0) {
            carryingLoot = false;
            return Activity.Status.DONE;
        }
        return Activity.Status.RUNNING;
    }

    /** No hostile left near the villager. */
    boolean dangerCleared(Activity.Context ctx) { return ctx != null && ctx.npc().getTarget() == null; }

    void cancel(Activity.Context ctx) {
        carryingLoot = false;
        deposit = null;
    }

    public boolean carryingLoot() { return carryingLoot; }
}
