/*
 * Reorders the cleric's choice of duty by the player's priorities. choose reads four priorities,
 * and if any differs from its default it calls into ClericActivity through reflection. It tests
 * each enabled duty in ascending priority and starts the first one that applies. init fills the
 * static Method, Field and enum handles once, on the first call that has a changed priority. Any
 * reflective or runtime failure sets broken, and from then on choose always returns null so the
 * host's own logic decides.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Picks the cleric's next duty (feeding, cheering up, prayer, rounds) in the order
 *  of the priorities set in MenuExpander. Returns null to leave ZenteTra's own choice
 *  when nothing was changed or the reflective hooks can't be found, true when a duty
 *  was started and false when none of the enabled ones applied. */
public final class ClericPriorities {

    /**
     * TASKS and DEFAULTS are parallel arrays: index i names a task and gives its default priority.
     * The switch in choose relies on this order (0 feed, 1 cheer, 2 prayer, 3 rounds).
     */
    private static final String[] TASKS = { "feed", "cheer", "prayer", "rounds" };
    private static final int[] DEFAULTS = { 2, 3, 4, 5 };

    private static Method beginVisit, foodTripsResting, beginPrayer, beginRounds, prayerDue, pickFood,
            pickSad;
    private static Field duty, roundsStops;
    private static Object FEED, CHEER, ROUNDS;
    /**
     * Set on the first failure and never cleared, so every later call returns null at once.
     */
    private static boolean broken;

    private ClericPriorities() {}

    public static Boolean choose(ClericActivity self, Activity.Context ctx, ProfessionSettings settings) {
        if (broken) return null;
        NpcEntity npc = ctx.npc();
        // If every priority equals its default, null is returned before any reflection runs. For
        // example, 2,3,4,5 gives null, while feed set to 6 marks the priorities as changed.
        int[] pri = new int[4];
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            pri[i] = MenuExpanderBridge.priority(npc, ctx.mgr(), "cleric", TASKS[i], DEFAULTS[i]);
            if (pri[i] != DEFAULTS[i]) changed = true;
        }
        if (!changed) return null;
        try {
            init();
            List<Integer> order = new ArrayList<>();
            // A priority of 0 or below drops that duty. The rest sort ascending, so feed 6, cheer
            // 3, prayer 4, rounds 5 gives the order cheer, prayer, rounds, feed. ArrayList.sort is
            // stable, so equal priorities keep task order.
            for (int i = 0; i < 4; i++) if (pri[i] > 0) order.add(i);
            order.sort(Comparator.comparingInt(i -> pri[i]));
            long now = ctx.level().getGameTime();
            // A case that doesn't apply only breaks out of the switch, which moves on to the next
            // duty in order. Only a duty that was actually started returns true.
            for (int i : order) switch (i) {
                case 0 -> {
                    if (!settings.getBool("bring_food")) break;
                    // Feeding is skipped while foodTripsResting reports true for the current game
                    // tick.
                    if ((Boolean) foodTripsResting.invoke(self, ctx, now)) break;
                    Object who = pickFood.invoke(null, ctx, false);
                    if (who == null) break;
                    beginVisit.invoke(self, ctx, FEED, who);
                    return true;
                }
                case 1 -> {
                    if (!settings.getBool("cheer_up")) break;
                    Object who = pickSad.invoke(null, ctx);
                    if (who == null) break;
                    beginVisit.invoke(self, ctx, CHEER, who);
                    return true;
                }
                case 2 -> {
                    if (!settings.getBool("morning_prayer")) break;
                    if (!(Boolean) prayerDue.invoke(null, ctx)) break;
                    beginPrayer.invoke(self, ctx);
                    return true;
                }
                // Rounds: only counts as chosen if the cleric actually set off on them.
                default -> {
                    // Rounds are tried only while roundsStops is below 4. beginRounds may leave
                    // the duty unchanged, so the duty field is read afterwards and compared by
                    // identity with the ROUNDS constant.
                    if (settings.getBool("rounds")
                            && roundsStops.getInt(self) < 4) {
                        beginRounds.invoke(self, ctx);
                        if (duty.get(self) == ROUNDS) return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The catch covers missing members, exceptions thrown inside invoked methods (as
            // InvocationTargetException) and a null Boolean result, which throws
            // NullPointerException when unboxed.
            broken = true;
            Log.info("Cleric priorities switched off (ZenteTra changed?): " + e);
            return null;
        }
    }

    private static void init() throws ReflectiveOperationException {
        // beginVisit is assigned last, so a non-null value means every other handle is already
        // set.
        if (beginVisit != null) return;
        Class<?> clericClass = ClericActivity.class;
        // Loads the nested Duty enum by its binary name without initialising it. The raw Enum cast
        // lets Enum.valueOf find constants by name, and a missing constant throws
        // IllegalArgumentException.
        Class<? extends Enum> dutyEnum = (Class<? extends Enum>) Class
                .forName(clericClass.getName() + "$Duty", false, clericClass.getClassLoader());
        FEED = Enum.valueOf(dutyEnum, "FEED");
        CHEER = Enum.valueOf(dutyEnum, "CHEER");
        ROUNDS = Enum.valueOf(dutyEnum, "ROUNDS");
        Class<?> careClass = Class.forName("com.alex.test.village.villagers.cleric.behavior.ClericCare",
                false, clericClass.getClassLoader());
        foodTripsResting = open(clericClass.getDeclaredMethod("foodTripsResting", Activity.Context.class,
                long.class));
        beginPrayer = open(clericClass.getDeclaredMethod("beginPrayer", Activity.Context.class));
        beginRounds = open(clericClass.getDeclaredMethod("beginRounds", Activity.Context.class));
        prayerDue = open(clericClass.getDeclaredMethod("prayerDue", Activity.Context.class));
        pickFood = open(careClass.getDeclaredMethod("pickFoodRecipient", Activity.Context.class,
                boolean.class));
        pickSad = open(careClass.getDeclaredMethod("pickSadVillager", Activity.Context.class));
        duty = clericClass.getDeclaredField("duty");
        duty.setAccessible(true);
        roundsStops = clericClass.getDeclaredField("roundsStops");
        roundsStops.setAccessible(true);
        beginVisit = open(clericClass.getDeclaredMethod("beginVisit", Activity.Context.class, dutyEnum,
                NpcEntity.class));
    }

    /**
     * Makes a private method callable and returns it, so each lookup can be wrapped inline.
     */
    private static Method open(Method m) {
        m.setAccessible(true);
        return m;
    }
}
