// Stand-in for the host villages mod: ClericActivity (the cleric's duties; plain state machine: it retreats from a monster
// going for it; at night it is on call while somebody needs it, and a night call ends when nobody does; hook points, no
// AI rebuilt).
package com.alex.test.village.villagers.cleric.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchemaRegistry;
import com.alex.test.village.villagers.supplies.StorageSupplyRestocker;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;

public class ClericActivity extends WorkActivity {
    /** What the cleric is busy with. */
    enum Duty { NONE, HEAL, FEED, CHEER, PRAYER, ROUNDS, STANDBY, RETREAT }

    /** How near a monster going for the cleric makes it retreat (blocks). */
    public static final double RETREAT_FROM = 6.0;
    /** Brain-data key: the day of the last morning prayer. */
    private static final String PRAYER_DAY = "ClericPrayerDay";

    private final boolean nightCall;
    private boolean onCall;
    private Duty duty = Duty.NONE;
    private int roundsStops;
    private LivingEntity patient;
    private NpcEntity visiting;
    private BlockPos retreatGoal;
    private MoveActivity move;
    private long foodTripsRestUntil;

    public ClericActivity() { this(false); }

    public ClericActivity(boolean nightCall) {
        super(Profession.CLERIC);
        this.nightCall = nightCall;
        this.onCall = nightCall;
    }

    @Override
    public String name() { return "cleric " + duty.name().toLowerCase(Locale.ROOT); }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (VillagerBrain.isNight(ctx) && ctx.level().getGameTime() % 20 == 0) {
            onCall = ClericCallOut.staysOut(ctx, false);
            if (nightCall && !onCall) return Activity.Status.DONE;
        }
        Mob from = duty == Duty.RETREAT ? null : attacker(ctx);
        if (from != null) beginRetreat(ctx, from);
        if (move != null) {
            if (move.tickOuter(ctx) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
            move = null;
        }
        switch (duty) {
            case HEAL -> tickHeal(ctx);
            case FEED -> tickFeed(ctx);
            case ROUNDS -> tickRounds(ctx);
            case STANDBY -> tickStandby(ctx);
            case RETREAT -> tickRetreat(ctx);
            case NONE -> { if (!chooseDuty(ctx, settings(ctx))) return Activity.Status.DONE; }
            default -> { duty = Duty.NONE; visiting = null; }
        }
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        duty = Duty.NONE;
        patient = null;
        visiting = null;
    }

    private static ProfessionSettings settings(Activity.Context ctx) {
        return ProfessionSettings.of(ctx.npc(), SettingsSchemaRegistry.forProfession(Profession.CLERIC).orElseThrow());
    }

    private static int level(Activity.Context ctx) { return ctx.brain().skills().level(Profession.CLERIC); }

    /** Picks the next duty: healing, then food, cheer, prayer and rounds as the settings allow. */
    boolean chooseDuty(Activity.Context ctx, ProfessionSettings settings) {
        patient = ClericCare.pickPatient(ctx, settings, level(ctx), onCall || nightCall, true);
        if (patient != null) { duty = Duty.HEAL; return true; }
        long now = ctx.level().getGameTime();
        if (settings.getBool("bring_food") && !foodTripsResting(ctx, now)) {
            NpcEntity who = ClericCare.pickFoodRecipient(ctx, false);
            if (who != null) { beginVisit(ctx, Duty.FEED, who); if (duty == Duty.FEED) return true; }
        }
        if (settings.getBool("cheer_up")) {
            NpcEntity who = ClericCare.pickSadVillager(ctx);
            if (who != null) { beginVisit(ctx, Duty.CHEER, who); return true; }
        }
        if (settings.getBool("morning_prayer") && prayerDue(ctx)) { beginPrayer(ctx); return true; }
        if (settings.getBool("rounds") && roundsStops < 4) { beginRounds(ctx); return duty == Duty.ROUNDS; }
        return false;
    }

    /** Food the cleric can give away: what it carries beyond two for itself. */
    static int spareFood(Activity.Context ctx) { return Math.max(0, StorageSupplyRestocker.countCarriedFood(ctx) - 2); }

    /** Sets off to a villager; a food visit with nothing carried rests food trips for a minute. */
    void beginVisit(Activity.Context ctx, Duty what, NpcEntity who) {
        if (what == Duty.FEED && StorageSupplyRestocker.countCarriedFood(ctx) <= 2) {
            foodTripsRestUntil = ctx.level().getGameTime() + 1200;
            return;
        }
        duty = what;
        visiting = who;
        move = new MoveActivity(who.blockPosition(), 0.6F);
    }

    boolean foodTripsResting(Activity.Context ctx, long now) { return now < foodTripsRestUntil; }

    /** Morning (first 2000 ticks of the day) and not prayed yet today. */
    static boolean prayerDue(Activity.Context ctx) {
        long time = ctx.level().getDayTime();
        return time % 24000L < 2000L && ctx.npc().getBrainData().getLong(PRAYER_DAY) != time / 24000L + 1;
    }

    void beginPrayer(Activity.Context ctx) {
        duty = Duty.PRAYER;
        ctx.npc().getBrainData().putLong(PRAYER_DAY, ctx.level().getDayTime() / 24000L + 1);
    }

    /** Walks to the next valid building's door; leaves the duty unchanged when there is none. */
    void beginRounds(Activity.Context ctx) {
        int valid = 0;
        for (Building b : ctx.mgr().getBuildings()) if (b.isValid() && b.getDoorPos() != null) valid++;
        if (valid == 0) return;
        int pick = roundsStops % valid;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!b.isValid() || b.getDoorPos() == null || pick-- > 0) continue;
            duty = Duty.ROUNDS;
            move = new MoveActivity(b.getDoorPos(), 0.5F);
            return;
        }
    }

    void tickRounds(Activity.Context ctx) {
        roundsStops++;
        duty = Duty.NONE;
    }

    void beginStandby(Activity.Context ctx) {
        duty = Duty.STANDBY;
        move = null;
    }

    void tickStandby(Activity.Context ctx) {
        if (!onCall) duty = Duty.NONE;
    }

    /** Heals the patient once in reach, while it still needs it. */
    void tickHeal(Activity.Context ctx) {
        if (!ClericCare.needsHealing(ctx, patient, settings(ctx).getInt("heal_below"), level(ctx))) {
            patient = null;
            duty = Duty.NONE;
            return;
        }
        if (ctx.npc().distanceToSqr(patient) > 9.0) { move = new MoveActivity(patient.blockPosition(), 0.7F); return; }
        patient.heal(2F);
    }

    /** At the villager (within three blocks), hands over the food it can spare (spareFood); then the visit is over. */
    void tickFeed(Activity.Context ctx) {
        boolean there = visiting != null && visiting.isAlive() && ctx.npc().distanceToSqr(visiting) <= 9.0;
        ItemStack[] slots = ctx.npc().getInventory().getSlots();
        for (int i = 0, spare = there ? spareFood(ctx) : 0; i < slots.length && spare > 0; i++) {
            if (!VillageItemOwnership.isVillagerFood(slots[i])) continue;
            int n = Math.min(spare, Math.min(slots[i].getCount(), visiting.getInventory().capacityFor(slots[i])));
            if (n <= 0 || !visiting.getInventory().addItem(slots[i].copyWithCount(n))) continue;
            ctx.npc().getInventory().reduceSlot(i, n);
            spare -= n;
        }
        duty = Duty.NONE;
        visiting = null;
    }

    /** A cleric on a night call when one is due (at night, instead of going to bed); else null. */
    public static ClericActivity nightCallFor(Activity.Context ctx) {
        return ClericCallOut.staysOut(ctx, false) ? new ClericActivity(true) : null;
    }

    /** A monster within RETREAT_FROM blocks that is going for the cleric, or null. */
    static Mob attacker(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        for (Mob m : ctx.level().getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(RETREAT_FROM),
                m -> m instanceof Enemy && m.isAlive() && m.getTarget() == npc)) return m;
        return null;
    }

    /** Sets the retreat goal eight blocks away from the attacker. */
    void beginRetreat(Activity.Context ctx, Mob from) {
        BlockPos at = ctx.npc().blockPosition();
        BlockPos away = from.blockPosition();
        int dx = Integer.signum(at.getX() - away.getX()), dz = Integer.signum(at.getZ() - away.getZ());
        retreatGoal = at.offset(dx * 8, 0, dz * 8);
        duty = Duty.RETREAT;
        move = null;
    }

    /** Runs to the retreat goal at a run; there the retreat is over. */
    void tickRetreat(Activity.Context ctx) {
        if (retreatGoal != null && ctx.npc().blockPosition().distSqr(retreatGoal) > 2) {
            move = new MoveActivity(retreatGoal, 0.8F);
            retreatGoal = null;
            return;
        }
        duty = Duty.NONE;
        retreatGoal = null;
    }

    public boolean isMovingPhase() { return move != null; }

    /** Whether another job (fetching armour, say) may take the cleric off its routine now. */
    public boolean allowsRoutineInterruption() {
        return !onCall && !nightCall && duty != Duty.HEAL && duty != Duty.RETREAT;
    }
}
