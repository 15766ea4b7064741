/*
 * Gives farmers a lower bound on bone meal urgency, based on how many bones and how much bone meal
 * the village has beyond its reserve. The bound is cached per village.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;

/**
 * Zentetra: farmers use spare bones and bone meal, so they do not just sit in
 * the village's storage.
 */
public final class BoneMealUse {

    /**
     * Village UUID to an array of {game time of computing, floor}.
     */
    private static final Map<UUID, double[]> cache = new HashMap<>();

    /**
     * Raises a farmer's bone meal urgency to at least a floor set by the village's
     * spare bones and bone meal. The floor is cached per village for 200 ticks.
     */
    public static double urgency(ServerLevel level, VillageManager mgr, double base) {
        // A base of 1.0 or more is returned unchanged without touching storage.
        if (!Config.on(Config.BONE_MEAL_ON) || level == null || mgr == null || base >= 1.0) return base;
        long now = level.getGameTime();
        double[] c = cache.get(mgr.getVillageId());
        // Recomputes when there is no entry or the entry is 200 or more ticks old.
        if (c == null || now - (long) c[0] >= 200) {
            // A village's own reserve wins over the world's.
            int reserve = MenuExpanderBridge.villageInt(mgr, "additions.bonemeal_reserve",
                Config.BONE_MEAL_RESERVE.get());
            // Three bone meal count as one bone. Example: 20 bones, 15 bone meal and a reserve of
            // 16 give 20 + 5 − 16 = 9 spare.
            double spare = VillageStock.count(level, mgr, Items.BONE)
                + VillageStock.count(level, mgr, Items.BONE_MEAL) / 3.0 - reserve;
            // Nothing without a surplus; otherwise from 0.6 up to 1.0 at 32 spare bones.
            double floor = spare <= 0 ? 0 : Math.min(1.0, 0.6 + 0.4 * spare / 32.0);
            c = new double[] { now, floor };
            cache.put(mgr.getVillageId(), c);
        }
        // The floor only ever raises urgency and never lowers a higher base.
        if (c[1] > base) { FixLog.once("Farmers use spare bones as bone meal"); return c[1]; }
        return base;
    }

    private BoneMealUse() {}
}
