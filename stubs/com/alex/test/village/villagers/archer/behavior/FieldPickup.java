// Stand-in for the host villages mod: FieldPickup (a defender picking up battle drops: plain, it walks to the nearest of
// its village's drops within reach and puts it in its pack, then takes them to Storage; no AI), and the host's claim on
// the arrows, string and bones of a monster that one of a village's villagers killed.
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.MoveActivity;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public class FieldPickup {
    /** Tag under which an item is claimed for a village's pickup: the village id, as a UUID. */
    public static final String VILLAGE_TAG = "dynamicvillages_loot_village";
    /** How far around the villager drops are picked up, and the reach (squared) within which it takes one. */
    public static final double RADIUS = 20.0, REACH_SQR = 4.0;

    private boolean carryingLoot;
    private DepositActivity deposit;
    private MoveActivity move;

    public FieldPickup() {}

    /** True when the item on the ground is a drop of this village's fight. */
    public static boolean isFor(ItemEntity item, UUID village) {
        return item != null && village != null && item.isAlive()
                && item.getPersistentData().hasUUID(VILLAGE_TAG) && village.equals(item.getPersistentData().getUUID(VILLAGE_TAG));
    }

    /** The host's claim on its fights' drops (on the game bus): the arrows, string and bones of a monster killed by one of
     *  a village's villagers are stamped with that village's id. */
    public static void claimFightDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof Enemy) || !(e.getSource().getEntity() instanceof NpcEntity npc)
                || npc.getVillageLink() == null) return;
        for (ItemEntity drop : e.getDrops())
            if (drop.getItem().is(Items.ARROW) || drop.getItem().is(Items.STRING) || drop.getItem().is(Items.BONE))
                drop.getPersistentData().putUUID(VILLAGE_TAG, npc.getVillageLink().villageId());
    }

    /** One step: walk to the nearest of the village's drops within RADIUS and pick it up; with none left, while carrying
     *  loot, take it to Storage when there is something to put away (a trip cut short leaves it loot, for a later one). */
    Activity.Status tick(Activity.Context ctx) {
        if (deposit == null) {
            Activity.Status picking = pickUp(ctx);
            if (picking != Activity.Status.DONE) return picking;
            if (!carryingLoot) return Activity.Status.DONE;
            if (DepositActivity.countDepositable(ctx) <= 0) {
                carryingLoot = false;
                return Activity.Status.DONE;
            }
            deposit = new DepositActivity();
        }
        Activity.Status trip = deposit.tickOuter(ctx);
        if (trip == Activity.Status.RUNNING) return trip;
        cancel(ctx);
        if (trip == Activity.Status.DONE) carryingLoot = false;
        return trip;
    }

    /** No hostile left near the villager. */
    boolean dangerCleared(Activity.Context ctx) { return ctx != null && ctx.npc().getTarget() == null; }

    private Activity.Status pickUp(Activity.Context ctx) {
        UUID village = ctx.mgr().getVillageId();
        ItemEntity item = ctx.level().getEntitiesOfClass(ItemEntity.class, ctx.npc().getBoundingBox().inflate(RADIUS),
                e -> isFor(e, village)).stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(ctx.npc()))).orElse(null);
        if (item == null) {
            if (move != null) move.stop(ctx);
            move = null;
            return Activity.Status.DONE;
        }
        if (ctx.npc().distanceToSqr(item) > REACH_SQR) {
            if (move == null) move = new MoveActivity(item.blockPosition(), 0.7F);
            if (move.tickOuter(ctx) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
            move.stop(ctx);
            move = null;
            if (ctx.npc().distanceToSqr(item) > REACH_SQR) return Activity.Status.FAILED;
        }
        if (!ctx.npc().getInventory().addItem(item.getItem().copy())) return Activity.Status.FAILED;
        item.discard();
        carryingLoot = true;
        return Activity.Status.RUNNING;
    }

    /** Stops the walk and any deposit under way; what it carries stays loot to put away. */
    void cancel(Activity.Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        if (deposit != null) deposit.stop(ctx);
        deposit = null;
    }

    public boolean carryingLoot() { return carryingLoot; }
}
