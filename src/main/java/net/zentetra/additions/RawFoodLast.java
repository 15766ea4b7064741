/*
 * The raw-food-last rule: raw potatoes, carrots, beetroot, raw meat and spoiled food are eaten only
 * when nothing better is to be had. isRawItem and isRaw tell raw (or spoiled) food apart through
 * FoodCatalog's tiers. A villager carrying only raw food fetches cooked food from Storage first
 * (fetchFirst, skipRawOnlyRoom, cookedRoomInstead) unless two minutes have passed since that
 * started (rawSince, per villager UUID), and raw food does not count towards the food it carries
 * before fetching more (correctedCarried), except inside the window that realCountStart and
 * realCountEnd open around the villager's own count. A restock trip is bracketed by tripStart and
 * tripEnd; handBack then returns the raw food that trip picked up while it carries cooked food.
 * Inside a fetch-food transaction (fetchTripStart to fetchTripEnd) a refused restock may be
 * replaced by a meal (whenRestockRefused).
 * Spoiled food counts as food only for a starving villager while the spoiled rules are on.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.tokens.VillageItemOwnership;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Raw and spoiled food goes last: what counts as raw, when to fetch cooked food first, and the
 *  cooked meal when the fair share says no. Gated on {@link Config#RAW_FOOD_LAST_ON}. */
public final class RawFoodLast {

    private RawFoodLast() {}

    /** Two minutes without a better meal, after which raw food may be eaten rather than starve. */
    private static final long WAIT = 2400L;
    /** ZenteTra's starving line on the 0 to 100 hunger scale. */
    private static final float STARVING = 20f;
    /** ZenteTra's "reserve low": a villager carrying this many foods or fewer is sent back. */
    private static final int RESERVE_LOW = 4;

    /** Villager UUID -> game time since when it has carried only raw food while cooked was in Storage. */
    private static final Map<UUID, Long> rawSince = new HashMap<>();
    /** Villager UUID -> raw food per item carried when its restock trip started. */
    private static final Map<UUID, Map<Item, Integer>> open = new HashMap<>();
    /** Villager UUID -> the snapshot of a trip that ended and is waiting for handBack. */
    private static final Map<UUID, Map<Item, Integer>> closed = new HashMap<>();
    /** Villagers inside a fetch-food transaction: only there may a refused restock be replaced. */
    private static final Set<UUID> fetching = new HashSet<>();
    /** Depth of the villager's own food counts in progress; an unmatched end never goes below 0. */
    private static int realDepth;

    /** The rule's switch. */
    public static boolean on() {
        return Config.on(Config.RAW_FOOD_LAST_ON);
    }

    /** The spoiled rules (spoiled food only when starving) are on and ZenteTra still has what they hook. */
    public static boolean spoiledRulesOn() {
        return on() && FoodHooks.ok(FoodHooks.Group.SPOILED);
    }

    // ---------------------------------------------------------------- what is raw

    private static boolean rawTier(FoodCatalog.Tier t) {
        return t == FoodCatalog.Tier.RAW || t == FoodCatalog.Tier.RAW_MEAT || t == FoodCatalog.Tier.SPOILED;
    }

    /** The food tier of an item, or null for an item that isn't food. */
    private static FoodCatalog.Tier tier(Item item) {
        ItemStack s = new ItemStack(item);
        FoodProperties p = s.get(DataComponents.FOOD);
        return p == null ? null : FoodCatalog.tier(s, p);
    }

    /** True for an item the rule eats last: raw, raw meat or spoiled food. */
    public static boolean isRawItem(Item item) {
        if (item == null) return false;
        try {
            return rawTier(tier(item));
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Raw food last: couldn't tell whether " + item + " is raw (" + e + ")");
            return false;
        }
    }

    /** True for a spoiled item. */
    public static boolean isSpoiledItem(Item item) {
        if (item == null) return false;
        try {
            return tier(item) == FoodCatalog.Tier.SPOILED;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** True when this stack is raw (or spoiled) food for this villager; a stack that is not its food is not raw. */
    public static boolean isRaw(ItemStack s, NpcEntity npc) {
        if (s == null || s.isEmpty()) return false;
        try {
            FoodProperties p = npc == null ? s.get(DataComponents.FOOD) : VillageItemOwnership.villagerFood(s, npc);
            return p != null && rawTier(FoodCatalog.tier(s, p));
        } catch (RuntimeException | LinkageError e) {
            return isRawItem(s.getItem());
        }
    }

    /** Spoiled food counts as food for this villager: the spoiled rules are off, or it is starving. */
    public static boolean spoiledIsFood(Activity.Context ctx) {
        if (!spoiledRulesOn() || ctx == null) return true;
        return hunger(ctx) <= STARVING;
    }

    // ---------------------------------------------------------------- counting

    /** The villager's own food count starts: raw food counts as food until the matching end. */
    public static void realCountStart() {
        realDepth++;
    }

    /** The villager's own food count ended; an end without a start is ignored. */
    public static void realCountEnd() {
        if (realDepth > 0) realDepth--;
    }

    /** The carried food count with raw food left out, while the villager should fetch cooked food
     *  first; the count itself inside the villager's own count, or when the rule does not apply. */
    public static int correctedCarried(Activity.Context ctx, int n) {
        if (!on() || realDepth > 0 || ctx == null || n <= 0) return n;
        try {
            if (!FoodHooks.ok(FoodHooks.Group.RAW_LAST) || waitedOut(ctx)) return n;
            FoodRules.Carried c = FoodRules.carried(ctx);
            if (c.raw() <= 0) return n;
            // Raw food only drops out when the village has cooked food this villager may take.
            if (!FoodRules.cookedTakeable(ctx)) return n;
            return Math.max(0, Math.min(n, c.cooked()));
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Raw food last: couldn't correct a carried food count (" + e + ")");
            return n;
        }
    }

    /** The shelf map without raw food when cooked food stands beside it; the same map otherwise. */
    public static Map<Item, Integer> withoutRaw(Activity.Context ctx, Map<Item, Integer> shelves) {
        if (!on() || shelves == null || shelves.isEmpty()) return shelves;
        if (ctx != null && waitedOut(ctx)) return shelves;
        boolean cooked = false, raw = false;
        Map<Item, Integer> kept = new LinkedHashMap<>();
        for (var e : shelves.entrySet()) {
            boolean isRaw = isRawItem(e.getKey());
            if (!isRaw) kept.put(e.getKey(), e.getValue());
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (isRaw) raw = true; else cooked = true;
        }
        return cooked && raw ? kept : shelves;
    }

    // ---------------------------------------------------------------- eating

    /** The pick should be dropped to fetch cooked food first: the villager carries only raw food,
     *  Storage has cooked food it may take, and it has waited less than two minutes for it. */
    public static boolean fetchFirst(Activity.Context ctx) {
        if (!on() || ctx == null) return false;
        FoodRules.Carried c = FoodRules.carried(ctx);
        UUID id = ctx.npc().getUUID();
        if (c.cooked() > 0 || c.raw() <= 0) {
            rawSince.remove(id);
            return false;
        }
        // Starving on spoiled-only or raw-only food: no more waiting.
        if (hunger(ctx) <= STARVING) return false;
        if (!FoodRules.cookedTakeable(ctx)) return false;
        long now = ctx.level().getGameTime();
        Long since = rawSince.get(id);
        if (since == null || now < since) {
            if (rawSince.size() > 2000) rawSince.clear();
            rawSince.put(id, now);
            diary(ctx, "FOOD carrying only raw food: fetching a cooked meal from Storage first");
            FixLog.once("Villagers eat raw food last");
            return true;
        }
        return now - since < WAIT;
    }

    /** May a defender snack on what he carries while it's quiet? Not when all he carries is raw. */
    public static boolean snackAllowed(Activity.Context ctx) {
        if (!on() || ctx == null) return true;
        try {
            FoodRules.Carried c = FoodRules.carried(ctx);
            return c.cooked() > 0 || (c.raw() > 0 && waitedOut(ctx));
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /** Does a villager going to bed want a proper meal: it carries no cooked food and Storage has some for it. */
    public static boolean bedMealWanted(Activity.Context ctx) {
        if (!on() || ctx == null) return false;
        if (!FoodHooks.ok(FoodHooks.Group.RAW_LAST)) return false;
        FoodRules.Carried c = FoodRules.carried(ctx);
        if (c.cooked() > 0) return false;
        if (hunger(ctx) >= (float) eatTo()) return false;
        return FoodRules.cookedTakeable(ctx);
    }

    /** A bed-time meal trip started. */
    public static void bedMealStarted(Activity.Context ctx, String reason) {
        diary(ctx, "FOOD fetching a proper meal before bed" + (reason == null || reason.isBlank() ? "" : " (" + reason + ")"));
        FixLog.once("Villagers fetch a cooked meal before bed instead of eating raw food");
    }

    // ---------------------------------------------------------------- Storage picks

    /** Skip a storage room that offers this villager only raw food while another room has cooked food. */
    public static boolean skipRawOnlyRoom(Activity.Context ctx, StorageBuilding storage) {
        if (!on() || ctx == null || storage == null) return false;
        if (waitedOut(ctx)) return false;
        if (FoodRules.hasCookedFor(ctx, storage)) return false;
        StorageBuilding other = FoodRules.cookedRoom(ctx);
        return other != null && other != storage;
    }

    /** A room with cooked food for this villager instead of the chosen one, or null to keep it. */
    public static StorageBuilding cookedRoomInstead(Activity.Context ctx, StorageBuilding chosen) {
        if (!on() || ctx == null || waitedOut(ctx)) return null;
        if (chosen != null && FoodRules.hasCookedFor(ctx, chosen)) return null;
        StorageBuilding better = FoodRules.nearestCookedRoom(ctx);
        if (better == null || better == chosen) return null;
        diary(ctx, "FOOD going to " + FoodSpread.where(better) + " for cooked food");
        return better;
    }

    // ---------------------------------------------------------------- trips

    /** A food restock trip starts: remember the raw food carried now. */
    public static void tripStart(Activity.Context ctx) {
        if (!on() || ctx == null) return;
        if (open.size() > 1000) open.clear();
        open.put(ctx.npc().getUUID(), rawCarried(ctx.npc()));
    }

    /** The restock trip ended: its snapshot waits for handBack. */
    public static void tripEnd(Activity.Context ctx) {
        if (ctx == null) return;
        Map<Item, Integer> snap = open.remove(ctx.npc().getUUID());
        if (snap == null) return;
        if (closed.size() > 1000) closed.clear();
        closed.put(ctx.npc().getUUID(), snap);
    }

    /** After a restock: raw food the trip picked up goes back into Storage while the villager carries cooked food. */
    public static void handBack(Activity.Context ctx) {
        if (ctx == null) return;
        Map<Item, Integer> before = closed.remove(ctx.npc().getUUID());
        if (before == null || !on()) return;
        try {
            if (FoodRules.carried(ctx).cooked() <= 0) return;   // raw is all it has: keep it
            var npc = ctx.npc();
            var inv = npc.getInventory();
            Map<Item, Integer> now = rawCarried(npc);
            int back = 0;
            for (var e : now.entrySet()) {
                int extra = e.getValue() - before.getOrDefault(e.getKey(), 0);
                ItemStack[] slots = inv.getSlots();
                for (int i = slots.length - 1; i >= 0 && extra > 0; i--) {
                    ItemStack s = slots[i];
                    if (s == null || s.isEmpty() || s.getItem() != e.getKey() || !inv.mayUse(s)) continue;
                    int n = Math.min(extra, s.getCount());
                    ItemStack out = s.copyWithCount(n);
                    inv.reduceSlot(i, n);
                    ItemStack left = VillageStock.put(ctx.level(), ctx.mgr(), out);
                    // What Storage can't take stays in the pocket.
                    if (!left.isEmpty()) inv.addItem(left);
                    back += n - left.getCount();
                    extra -= n;
                }
            }
            if (back > 0) {
                diary(ctx, "FOOD put " + back + " raw food back in Storage: it carries cooked food");
                FixLog.once("Villagers leave raw food in Storage when they have cooked food");
            }
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Raw food last: couldn't hand raw food back (" + e + ")");
        }
    }

    /** A fetch-food transaction starts: the restock inside it may be replaced (whenRestockRefused). */
    public static void fetchTripStart(Activity.Context ctx) {
        if (ctx == null) return;
        if (fetching.size() > 1000) fetching.clear();
        fetching.add(ctx.npc().getUUID());
    }

    /** A fetch-food transaction ended: a villager now carrying cooked food stops waiting for it. */
    public static void fetchTripEnd(Activity.Context ctx) {
        if (ctx == null) return;
        fetching.remove(ctx.npc().getUUID());
        try {
            if (FoodRules.carried(ctx).cooked() > 0) rawSince.remove(ctx.npc().getUUID());
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** The fair share refused: take one cooked meal from this room, or top up to 5 foods when the
     *  villager carries 4 or fewer. Answers how many items arrived (0 when nothing could be taken). */
    public static int whenRestockRefused(Activity.Context ctx, StorageBuilding storage) {
        if (ctx == null || storage == null || !Config.on(Config.COOKED_MEAL_FALLBACK)) return 0;
        if (!fetching.contains(ctx.npc().getUUID())) return 0;
        try {
            FoodRules.Carried c = FoodRules.carried(ctx);
            int got = c.total() <= RESERVE_LOW
                    ? FoodRules.topUp(ctx, storage, RESERVE_LOW + 1 - c.total())
                    : FoodRules.takeMeal(ctx, storage);
            if (got > 0) {
                diary(ctx, "FOOD refused by the fair share: took " + got + " food from " + FoodSpread.where(storage));
                FixLog.once("A cooked meal when the fair share says no");
            }
            return got;
        } catch (RuntimeException | LinkageError e) {
            Log.throttled("Raw food last: the meal when refused failed (" + e + ")");
            return 0;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Raw food per item in the villager's pocket. */
    private static Map<Item, Integer> rawCarried(NpcEntity npc) {
        Map<Item, Integer> out = new HashMap<>();
        for (ItemStack s : npc.getInventory().getSlots()) {
            if (s != null && !s.isEmpty() && isRaw(s, npc)) out.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        return out;
    }

    /** Two minutes have passed since this villager started waiting for cooked food. */
    private static boolean waitedOut(Activity.Context ctx) {
        Long since = rawSince.get(ctx.npc().getUUID());
        long now = ctx.level().getGameTime();
        return since != null && now >= since && now - since >= WAIT;
    }

    private static float hunger(Activity.Context ctx) {
        try {
            return ctx.brain().needs().hunger;
        } catch (RuntimeException | LinkageError e) {
            return 50f;
        }
    }

    private static double eatTo() {
        try {
            return Config.EAT_TO.get();
        } catch (IllegalStateException e) {
            return 60.0;
        }
    }

    private static void diary(Activity.Context ctx, String line) {
        try {
            ctx.brain().diary().log(com.alex.test.village.brain.VillagerDiary.ts(ctx.level()) + " " + line);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
