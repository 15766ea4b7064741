/*
 * Decides how much food a villager may pull from Storage on one trip, so that a short village
 * splits its food evenly. supply measures the unreserved food in Storage plus what non-Cook
 * villagers carry, and caches that measure per village id for 200 ticks. isShort compares food per
 * villager with the configured threshold, and pocketLimit and share turn the measure into a number
 * for one trip. Every public check first passes through on(). Cooks' pockets are left out of the
 * count and their pulls are never capped.
 */
package net.zentetra.additions;

import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.core.Profession;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

/**
 * Fair sharing of a village's food. Measures the unreserved food in Storage plus what villagers
 * carry, and while food per villager is below the configured level, caps each villager's take at
 * an equal share of the pot. Cooks are exempt.
 */
public final class FoodSharing {

    private FoodSharing() {}

    /** Measured snapshot. Cached; lives a fraction of a minute. */
    public record Supply(int storage, int pockets, int villagers, long at) {
        /**
         * Divides by at least 1, so a Supply with zero villagers still gives a finite number.
         * Example: storage 30, pockets 10 and 8 villagers give 5.0.
         */
        public double perVillager() { return (storage + (double) pockets) / Math.max(1, villagers); }
    }

    /**
     * Keyed by village id. No entry expires on its own; the whole map is dropped once it holds
     * more than 2000 entries.
     */
    private static final Map<java.util.UUID, Supply> cache = new HashMap<>();
    public static final int ABOVE_LOW_RESERVE = 5;

    /** On when enabled in the config and the fair-share food hooks are intact. */
    public static boolean on() {
        return Config.on(Config.FOOD_SHARING_ON) && FoodHooks.ok(FoodHooks.Group.FAIR_SHARE);
    }

    /** Measure (or reuse the recent measure). Storage food counts only its unreserved part. */
    public static Supply supply(com.alex.test.village.VillageManager mgr) {
        net.minecraft.server.level.ServerLevel level = mgr.getLevel();
        // With no level, now is 0. A cached entry then always counts as fresh, because now minus
        // at is never 200 or more.
        long now = level == null ? 0 : level.getGameTime();
        Supply s = cache.get(mgr.getVillageId());
        // Reuse window of 200 ticks: a measure taken at tick 1000 serves every call up to tick
        // 1199.
        if (s != null && now - s.at() < 200) return s;

        int storage = 0, pockets = 0;
        if (level != null) {
            StockReserves reserves = StockReserves.get(level.getServer());
            // Counts are merged per item across all Storages first, so each item's reservation is
            // applied once to the village total rather than once per Storage.
            java.util.Map<Item, Integer> all = new HashMap<>();
            for (Building b : mgr.getBuildings()) {
                if (!(b instanceof StorageBuilding st) || !st.isValid()) continue;
                try {
                    // The filter here matches no item, unlike FoodSpread's raw-food filter. A
                    // Storage whose count throws is skipped and adds nothing.
                    st.countResourceByItem(level, StorageBuilding.ResourceType.FOOD, it -> false)
                            .forEach((it, n) -> all.merge(it, n, Integer::sum));
                } catch (RuntimeException | LinkageError ignored) {}
            }
            for (var e : all.entrySet()) {
                // Each item adds min(stock, free), clamped at 0. For example, 20 bread with 12
                // free adds 12, and a negative free adds 0. If the reservation lookup fails, the
                // full stock counts.
                try { storage += Math.max(0, Math.min(e.getValue(), reserves.free(mgr, level, e.getKey()))); }
                catch (RuntimeException | LinkageError ex) { storage += e.getValue(); }
            }
            for (VillagerModel m : mgr.getVillagers()) {
                var npc = m.puppet();
                // Villagers with no loaded entity or no brain, and Cooks, add nothing to pockets,
                // but they still count in the villager total below.
                if (npc == null || m.brain() == null || npc.getProfession() == Profession.COOK) continue;
                try { pockets += FoodRules.carried(new Activity.Context(m.brain(), m, mgr, level, npc)).total(); }
                catch (RuntimeException | LinkageError ignored) {}
            }
        }
        // The villager count is at least 1, matching perVillager's own guard.
        s = new Supply(storage, pockets, Math.max(1, mgr.getVillagers().size()), now);
        if (cache.size() > 2000) cache.clear();
        cache.put(mgr.getVillageId(), s);
        return s;
    }

    public static boolean isShort(com.alex.test.village.VillageManager mgr) {
        // A null manager or a disabled feature is never short. Calling this may remeasure when the
        // cached measure is 200 or more ticks old.
        return on() && mgr != null && supply(mgr).perVillager() < Config.FOOD_SHORT_BELOW.get();
    }

    /** Exempt when sharing is off, there's no village, or the villager is the Cook. */
    private static boolean exempt(Activity.Context ctx) {
        return !on() || ctx.mgr() == null || ctx.npc().getProfession() == Profession.COOK;
    }

    /** The allowance to carry on one trip: the configured pocket size while the village is short,
     *  16 otherwise. */
    public static int pocketLimit(Activity.Context ctx) {
        // Exempt villagers, and villagers in a village that isn't short, get 16. Otherwise they
        // get the configured pocket size, never below 5.
        if (exempt(ctx) || !isShort(ctx.mgr())) return 16;
        return Math.max(ABOVE_LOW_RESERVE, Config.FOOD_POCKET.get());
    }

    /**
     * The pull size for one trip. Exempt villagers keep {@code zenteTra}. Otherwise an equal share
     * of the pot, between 5 and 16; while food is short that share is also capped by the pocket
     * allowance, and by the smaller top-up when the villager is already fed.
     */
    public static int share(Activity.Context ctx, int zenteTra) {
        if (exempt(ctx)) return zenteTra;
        Supply s = supply(ctx.mgr());
        // The equal share is rounded up and kept within 5 to 16. For example, 6.2 per villager
        // gives 7, 30 gives 16 and 2 gives 5.
        int share = (int) Math.max(ABOVE_LOW_RESERVE,
                Math.min(16, Math.ceil(s.perVillager())));
        // Plentiful: their equal share of the pot.
        if (s.perVillager() >= Config.FOOD_SHORT_BELOW.get()) {
            return share;
        }
        // A villager already eaten to their fill gets only a small top-up.
        int cap = Math.max(ABOVE_LOW_RESERVE, Config.FOOD_POCKET.get());
        float hunger = 0;
        // Hunger stays 0 when the brain or its needs can't be read, which keeps the larger pocket
        // cap.
        try { hunger = ctx.brain().needs().hunger; } catch (RuntimeException ignored) {}
        // A villager whose hunger is at or above EAT_TO counts as fed. Their cap drops to the
        // smaller of the pocket size and the top-up, each at least 5.
        if (hunger >= Config.EAT_TO.get().floatValue()) {
            cap = Math.min(cap, Math.max(ABOVE_LOW_RESERVE, Config.FOOD_FULL_TOP_UP.get()));
        }
        FixLog.once("Villages share food fairly when it runs short");
        // Example: share 7, pocket 10 and a fed villager with top-up 6 give a cap of 6, so the
        // result is 6. The result is never below 5.
        return Math.max(ABOVE_LOW_RESERVE, Math.min(share, cap));
    }
}
