/*
 * Reads per-villager job priorities through MenuExpanderBridge and turns them into choices for
 * farmers, cooks and miners. A farmer decision has to be wrapped in farmerAsking and farmerDone,
 * because farmerChoice takes no villager argument and finds the villager and village in a
 * thread-local. farmerChoice returns null to keep the default choice, or else the constant of
 * choiceType that the priorities pick.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;

import java.lang.reflect.Method;

public final class JobPriorities {
    private JobPriorities() {}

    /**
     * Holds {npc, mgr} between farmerAsking and farmerDone on the same thread; when it is null or
     * absent, no farmer is asking.
     */
    private static final ThreadLocal<Object[]> FARMER = new ThreadLocal<>();

    public static void farmerAsking(NpcEntity npc, VillageManager mgr) {
        FARMER.set(npc == null ? null : new Object[]{npc, mgr});
    }

    public static void farmerDone() {
        FARMER.remove();
    }

    /**
     * Set on the first failure and never cleared, so every later call returns null.
     */
    private static volatile boolean farmerBroken;
    private static Method choiceValueOf;

    public static Object farmerChoice(Class<?> choiceType,
                                      boolean harvest, boolean plant, boolean retill,
                                      boolean expand, int farmers) {
        if (farmerBroken) return null;
        Object[] who = FARMER.get();
        if (who == null) return null;
        try {
            NpcEntity npc = (NpcEntity) who[0];
            VillageManager mgr = (VillageManager) who[1];
            int h = MenuExpanderBridge.priority(npc, mgr, "farmer", "harvest", 2);
            int p = MenuExpanderBridge.priority(npc, mgr, "farmer", "plant", 2);
            int t = MenuExpanderBridge.priority(npc, mgr, "farmer", "till", 3);
            // All three at their defaults means default behaviour, so the priority logic is
            // skipped.
            if (h == 2 && p == 2 && t == 3) return null;
            String[] names;
            boolean[] have;
            int[] nums;
            // With two or more farmers the list starts with planting and expanding is never
            // enabled; otherwise harvesting comes first and expanding is allowed only when farmers
            // is 0.
            if (farmers >= 2) {
                names = new String[]{"PLANT", "RETILL", "HARVEST", "EXPAND"};
                have = new boolean[]{plant, retill, harvest, false};
                nums = new int[]{p, t, h, t};
            } else {
                names = new String[]{"HARVEST", "PLANT", "RETILL", "EXPAND"};
                have = new boolean[]{harvest, plant, retill, expand && farmers == 0};
                nums = new int[]{h, p, t, t};
            }
            // Enabled options in priority order; lowest number wins (1 before 2 before 3,
            // list order on ties); a priority of 0 turns the option off.
            String best = "NONE";
            int bestNum = Integer.MAX_VALUE;
            for (int i = 0; i < names.length; i++) {
                if (have[i] && nums[i] > 0 && nums[i] < bestNum) {
                    bestNum = nums[i];
                    best = names[i];
                }
            }
            // The generic Enum.valueOf is looked up once and cached, since choiceType is known
            // only as a Class.
            if (choiceValueOf == null)
                choiceValueOf = Enum.class.getMethod("valueOf", Class.class, String.class);
            return choiceValueOf.invoke(null, choiceType, best);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // On failure, stop using the priorities after one log line.
            farmerBroken = true;
            Log.info("Farmer priorities are off: " + e);
            return null;
        }
    }

    public static int cook(NpcEntity npc, VillageManager mgr) {
        return MenuExpanderBridge.priority(npc, mgr, "cook", "cook", 2);
    }

    public static int charcoal(NpcEntity npc, VillageManager mgr) {
        return MenuExpanderBridge.priority(npc, mgr, "cook", "charcoal", 3);
    }

    /**
     * Follows ore when its priority is on and not behind digging; ties go to ore, so the defaults
     * 2 and 2 return true.
     */
    public static boolean minerFollowsOre(NpcEntity npc, VillageManager mgr) {
        int ore = MenuExpanderBridge.priority(npc, mgr, "miner", "ore", 2);
        int dig = MenuExpanderBridge.priority(npc, mgr, "miner", "dig", 2);
        return ore > 0 && (dig == 0 || ore <= dig);
    }

    /**
     * Only a priority of 0 turns torch placing off.
     */
    public static boolean minerLightsTunnels(NpcEntity npc, VillageManager mgr) {
        return MenuExpanderBridge.priority(npc, mgr, "miner", "torches", 3) > 0;
    }
}
