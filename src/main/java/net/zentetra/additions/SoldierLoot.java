/*
 * Decides when soldiers may run the field-pickup behaviour and when defenders keep their loot.
 * tick() checks the config and the per-villager menu toggle, then whether the area is clear. A
 * failed check cancels the pickup and records a 100-tick wait in a shared map keyed by villager
 * id. keepsLoot() holds a guard's, captain's or mage's loot while an alarm, alert or assignment is
 * active. Every method returns false or does nothing when its state cannot be read.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.zentetra.additions.mixin.FieldPickupAccess;
import net.zentetra.additions.mixin.GuardAlertAccess;

/**
 * Soldiers collect monster loot once the area around them is clear, and
 * guards, captains and mages keep what they carry while on alert or assigned.
 */
public final class SoldierLoot {

    private SoldierLoot() {}

    /** Radius a fighter checks for live enemies before collecting. */
    private static final double FIGHTER_CLEAR_RADIUS = 8.0;

    /**
     * Runs the field pickup when no enemy is near: fighters check the area
     * themselves, clerics use the pickup's own danger check. After a failed
     * check the pickup is cancelled and the worker waits 100 ticks. Returns
     * true while the pickup is running.
     */
    public static boolean tick(com.alex.test.village.villagers.archer.behavior.FieldPickup pickup,
                               Activity.Context ctx) {
        try {
            // With the feature switched off, the pickup never runs through here.
            if (!Config.on(Config.SOLDIER_LOOT_ON)) return false;
            // per-villager menu toggle
            if (!MenuExpanderBridge.rowBool(ctx.npc(), "additions.collect_loot", true))
                return false;
            // The pickup is reached through the mixin accessor interface, not its own methods.
            var p = (FieldPickupAccess) pickup;
            // Every profession other than cleric counts as a fighter.
            boolean fighter = ctx.npc().getProfession()
                    != com.alex.test.village.villagers.core.Profession.CLERIC;
            // Fighters scan nearby mobs themselves; clerics use the pickup's own danger check.
            boolean clear = fighter ? fighterClear(ctx) : p.zentetraAdditions$dangerCleared(ctx);
            long now = ctx.level().getGameTime();
            java.util.UUID id = ctx.npc().getNpcId();
            if (!clear) {
                p.zentetraAdditions$cancel(ctx);
                // Past 256 entries the whole map is emptied, which drops every pending wait at
                // once.
                if (later.size() > 256) later.clear();
                // Each failed check pushes the wait to 100 ticks after the current time.
                later.put(id, now + 100L);
                return false;
            }
            // Still waiting after a failed check; a stamp more than 100 ticks
            // ahead is ignored.
            Long until = later.get(id);
            // Example: a failed check at tick 1000 stores 1100. A clear check at 1050 still
            // returns false, and at 1100 the pickup runs.
            if (until != null && now < until && until - now <= 100L) return false;
            com.alex.test.village.brain.Activity.Status scoop = p.zentetraAdditions$tick(ctx);
            // A scoop that finished or failed reports false, the same as one that never started.
            if (scoop != com.alex.test.village.brain.Activity.Status.RUNNING) return false;
            // FixLog.once receives a message naming the profession that collected loot.
            FixLog.once("soldiers collect monster loot ("
                    + ctx.npc().getProfession() + ")");
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;     // a pass that cannot read its state steps aside
        }
    }

    /** Guards, captains and mages keep their carried loot while the village is
     *  alarmed, they are on alert, or they have an assignment. */
    public static boolean keepsLoot(Activity.Context ctx) {
        try {
            var job = ctx.npc().getProfession();
            // Every other profession never keeps loot through this check.
            if (job != com.alex.test.village.villagers.core.Profession.GUARD
                    && job != com.alex.test.village.villagers.core.Profession.CAPTAIN
                    && job != com.alex.test.village.villagers.core.Profession.MAGE) return false;
            // Any one of the three conditions is enough: a village alarm, the worker's own alert,
            // or an entry in the alert system's assignment map.
            return GuardAlertSystem.isVillageAlarmed(ctx.mgr(), ctx.level())
                    || GuardAlertSystem.isOnAlert(ctx.npc())
                    // assigned defenders keep theirs even unalarmed
                    || GuardAlertAccess.zentetraAdditions$assignments()
                            .containsKey(ctx.npc().getNpcId());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Game time until which each worker waits after a failed check; cleared
     *  when it grows past 256 entries. */
    private static final java.util.Map<java.util.UUID, Long> later = new java.util.HashMap<>();

    /** No live hostile mob, or angry neutral one, within the radius. */
    private static boolean fighterClear(Activity.Context ctx) {
        com.alex.test.entity.NpcEntity npc = ctx.npc();
        // Counts live mobs that implement Enemy. A neutral mob counts only while angry, so a calm
        // neutral one does not block collecting.
        return ctx.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                npc.getBoundingBox().inflate(FIGHTER_CLEAR_RADIUS),
                m -> m.isAlive() && m instanceof net.minecraft.world.entity.monster.Enemy
                        && (!(m instanceof net.minecraft.world.entity.NeutralMob n) || n.isAngry()))
                .isEmpty();
    }

    /** Cancels the field pickup. */
    public static void cancel(com.alex.test.village.villagers.archer.behavior.FieldPickup pickup,
                              Activity.Context ctx) {
        // Failures are ignored, so a pickup that cannot be cancelled is left as it is.
        try {
            ((FieldPickupAccess) pickup)
                    .zentetraAdditions$cancel(ctx);
        } catch (RuntimeException | LinkageError e) {}
    }

}
