/*
 * Gathers the villager food rules other code relies on: what a villager carries, which Storage
 * rooms hold cooked food it may take and reach, and moving that food from chests into its pocket.
 * carried reads the pocket while leaving out the per-slot counts the villager's Work holds back,
 * reached through the mixin accessor behind setAside. options is the shared filter: it counts one
 * room's raw or cooked food, trims each item to what StockReserves lets this villager's profession
 * take, drops items with no reachable chest and sorts by taste. hasCookedFor, cookedRoom,
 * nearestCookedRoom, takeMeal and topUp are all built on it. cookedRoom caches its answer per
 * villager UUID in a static map, and takeMeal and topUp remove that entry whenever they take
 * something so the next lookup reads the shelves again.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.stats.FoodCatalog;
import com.alex.test.village.tokens.VillageItemOwnership;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.mixin.EatSetAsideAccess;

/** Villagers and food: what a villager carries, split into raw and cooked, which Storage rooms hold cooked food it may take
 *  and reach, and taking meals or topping up its pocket from such a room within the reserve rules. */
public final class FoodRules {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FoodRules() {
    }

    /** What a villager is carrying, split into raw and cooked. {@code setAside} is how much food its Work holds back per
     *  slot; that share is not in {@code raw} or {@code cooked}. */
    public record Carried(int raw, int cooked, int setAside) {

        /**
         * The amount the villager may eat; setAside is never part of it.
         */
        public int total() {
            return raw + cooked;
        }
    }

    /** The per-slot Work protection for a villager, or an empty array if unknown. */
    public static int[] setAsidePublic(Activity.Context ctx) {
        // Public entry point over the package-level lookup, with the same empty-array fallback.
        return setAside(ctx);
    }

    /** The per-slot Work protection for a villager, found via the mixin accessor, or an empty array if unknown. */
    static int[] setAside(Activity.Context ctx) {
        try {
            int[] a = EatSetAsideAccess.zentetraAdditions$setAside(ctx);
            // Callers index the array by slot, so a null from the accessor becomes an empty array
            // meaning nothing is held back.
            return a == null ? new int[0] : a;
        } catch (RuntimeException | LinkageError e) {
            return new int[0];
        }
    }

    /** Count what a villager is carrying. Only usable stacks that {@link VillageItemOwnership#villagerFood} accepts are
     *  counted. */
    public static Carried carried(Activity.Context ctx) {
        var npc = ctx.npc();
        var inv = npc.getInventory();
        // Per-slot counts the villager's Work holds back; slots past the end of the array hold nothing back.
        int[] aside = setAside(ctx);
        int raw = 0;
        int cooked = 0;
        int kept = 0;
        ItemStack[] slots = inv.getSlots();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            // Skips empty slots, stacks the inventory will not let the villager use, and items
            // that are not villager food for this villager.
            if (s == null || s.isEmpty() || !inv.mayUse(s) || VillageItemOwnership.villagerFood(s, npc) == null) continue;
            // Held back is the slot's set-aside, floored at 0 and capped at the stack: 64 bread
            // with a set-aside of 10 keeps 10 and counts 54, and a negative set-aside keeps none.
            int held = i < aside.length ? Math.min(s.getCount(), Math.max(0, aside[i])) : 0;
            kept += held;
            int n = s.getCount() - held;
            if (n <= 0) continue;
            // Raw and cooked are told apart per stack for this villager, so the same item can
            // count differently for different villagers.
            if (RawFoodLast.isRaw(s, npc)) raw += n; else cooked += n;
        }
        return new Carried(raw, cooked, kept);
    }

    /** The activity context for a villager of this village, or null if there is no village, level, matching villager or
     *  brain. */
    public static Activity.Context context(VillageManager mgr, NpcEntity npc) {
        // Any missing piece gives null, which sends hasEdible to its plain inventory check.
        if (mgr == null || npc == null || mgr.getLevel() == null) return null;
        for (VillagerModel m : mgr.getVillagers()) {
            // Matches by the villager id stored on the model and needs a brain, because the
            // context is built around it.
            if (npc.getNpcId().equals(m.npcId) && m.brain() != null) {
                return new Activity.Context(m.brain(), m, mgr, mgr.getLevel(), npc);
            }
        }
        return null;
    }

    /** True if this villager carries food it may eat, not counting what its Work holds back.
     *
     *  <p>Without a context, or if counting fails, any usable villager food in its inventory counts. */
    public static boolean hasEdible(VillageManager mgr, NpcEntity npc) {
        // The preferred path respects Work set-asides, so a pocket holding only held-back food
        // answers false here.
        Activity.Context ctx = context(mgr, npc);
        if (ctx != null) {
            try {
                return carried(ctx).total() > 0;
            } catch (RuntimeException | LinkageError ignored) {
                // Fall through to the plain inventory check below.
            }
        }
        // This fallback counts every usable food stack, held-back ones included, so it can answer
        // true where carried would not.
        var inv = npc.getInventory();
        for (ItemStack s : inv.getSlots()) {
            if (s != null && !s.isEmpty() && inv.mayUse(s)
                    && VillageItemOwnership.villagerFood(s, npc) != null) return true;
        }
        return false;
    }

    /** A cached answer to {@link #cookedRoom}: when it was found and the room's door, or {@link #NONE}. */
    private record Seen(long at, net.minecraft.core.BlockPos room) { }

    /**
     * Static and keyed by entity UUID, so cached answers outlive any one call and are shared by
     * every village.
     */
    private static final Map<UUID, Seen> cookedRoomCache = new HashMap<>();
    /** Sentinel for "no room held a cooked meal", distinguishing it from "never asked". */
    private static final net.minecraft.core.BlockPos NONE = new net.minecraft.core.BlockPos(0, Integer.MIN_VALUE, 0);

    /** The first Storage room holding cooked food this villager may take and reach, or null. Answers are cached per
     *  villager for 200 ticks. */
    public static StorageBuilding cookedRoom(Activity.Context ctx) {
        // Within 200 ticks of the last lookup the stored door is reused; at tick 1000 a lookup
        // from tick 850 is reused and one from tick 790 is not.
        long now = ctx.level().getGameTime();
        UUID id = ctx.npc().getUUID();
        Seen seen = cookedRoomCache.get(id);
        if (seen != null && now - seen.at() < 200L) {
            // The door is mapped back to a live room, so a room demolished since the lookup comes
            // back null without a fresh search.
            return NONE.equals(seen.room()) ? null : roomAt(ctx, seen.room());
        }
        StorageBuilding found = null;
        // Returns the first match in the manager's building order, not the nearest;
        // nearestCookedRoom does the distance ranking.
        for (Building b : ctx.mgr().getBuildings()) {
            if (b instanceof StorageBuilding s && s.isValid() && hasCookedFor(ctx, s)) {
                found = s;
                break;
            }
        }
        // When the map grows past 4000 villagers it is emptied all at once, and every villager
        // then searches afresh.
        if (cookedRoomCache.size() > 4000) cookedRoomCache.clear();
        // A search that found nothing stores NONE, so a villager without cooked food is not
        // searched again for 200 ticks.
        cookedRoomCache.put(id, new Seen(now, found != null && found.getDoorPos() != null ? found.getDoorPos() : NONE));
        return found;
    }

    /** True if some Storage room holds cooked food this villager may take and reach. */
    public static boolean cookedTakeable(Activity.Context ctx) {
        // Shares cookedRoom's cache, so the answer can be up to 200 ticks old.
        return cookedRoom(ctx) != null;
    }

    /** The Storage room nearest this villager, by door position, that holds cooked food it may take and reach, or null. */
    public static StorageBuilding nearestCookedRoom(Activity.Context ctx) {
        // Distances are squared block distances from the villager's block position to each door,
        // and rooms without a door are skipped.
        net.minecraft.core.BlockPos at = ctx.npc().blockPosition();
        StorageBuilding best = null;
        double bd = Double.MAX_VALUE;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof StorageBuilding s) || !s.isValid() || s.getDoorPos() == null) continue;
            double d = s.getDoorPos().distSqr(at);
            // The distance test runs first so the costlier shelf and reach check only runs for
            // rooms nearer than the best so far.
            if (d < bd && hasCookedFor(ctx, s)) {
                bd = d;
                best = s;
            }
        }
        return best;
    }

    /** The valid room whose door this is, or null if there is none (a demolished room comes back null). */
    private static StorageBuilding roomAt(Activity.Context ctx, net.minecraft.core.BlockPos door) {
        // Both the door position and validity must match, so a room that still exists but is no
        // longer valid also yields null.
        for (Building b : ctx.mgr().getBuildings()) {
            if (b instanceof StorageBuilding s && s.isValid() && door.equals(s.getDoorPos())) return s;
        }
        return null;
    }

    /** True if this room holds cooked food this villager may take under the reserves AND can get to. */
    public static boolean hasCookedFor(Activity.Context ctx, StorageBuilding room) {
        // Only cooked food counts, so a room stocked only with raw food answers false.
        return !options(ctx, room, false).isEmpty();
    }

    /** The name of the last meal each villager took with {@link #takeMeal}. */
    static final Map<UUID, String> lastMeal = new HashMap<>();

    /** A food the villager may take from one room: the item, a sample stack, its food value, and how much is free of
     *  reserves. */
    private record Option(Item item, int free, ItemStack sample, FoodProperties food) { }

    /** The cooked (or, with {@code raw}, the raw) food this villager may take from the room, one entry per item, only where
     *  some chest holding it is reachable, tastiest first. */
    private static List<Option> options(Activity.Context ctx, StorageBuilding room, boolean raw) {
        // Returned empty when nothing qualifies; callers treat empty as nothing to take from this
        // room.
        List<Option> out = new ArrayList<>();
        ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        var npc = ctx.npc();
        // The reserve data is looked up from the server each call and not kept in a field.
        StockReserves reserves = StockReserves.get(level.getServer());
        Map<Item, Integer> onShelf;
        try {
            // Count only the raw or only the cooked food, as asked.
            onShelf = room.countResourceByItem(level, StorageBuilding.ResourceType.FOOD,
                    it -> RawFoodLast.isRawItem(it) != raw);
        } catch (RuntimeException | LinkageError e) {
            // A room that can't be counted offers nothing.
            return out;
        }
        long now = level.getGameTime();
        for (var e : onShelf.entrySet()) {
            // Zero counts are skipped before the reserve lookup.
            if (e.getValue() <= 0) continue;
            Item item = e.getKey();
            // Unlike the report's shelf count, this asks the reserves with the villager's
            // profession, so the free amount can differ between jobs.
            int free = Math.min(e.getValue(), reserves.free(mgr, level, item, npc.getProfession()));
            if (free <= 0) continue;
            // The sample stack is what chests are searched for and what the edibility check uses,
            // so an item with no villager food value is dropped.
            ItemStack sample = VillageItemOwnership.materialSample(item, mgr);
            FoodProperties food = VillageItemOwnership.villagerFood(sample, npc);
            if (food == null) continue;
            // Only offer food that sits in at least one chest the villager can reach.
            boolean reach = false;
            // One chest the villager can reach is enough to offer the item; unreachable chests
            // still count toward its free total.
            for (BlockPos pos : room.findChestsWithItem(level, sample)) {
                if (!ctx.brain().isChestUnreachable(pos, now)) {
                    reach = true;
                    break;
                }
            }
            if (reach) out.add(new Option(item, free, sample, food));
        }
        // Tastiest first.
        out.sort((a, b) -> Float.compare(FoodCatalog.baseTaste(b.item()), FoodCatalog.baseTaste(a.item())));
        // Tastiest first matters because takeMeal stops at the first food it manages to take.
        return out;
    }

    /** Take a cooked meal from this storage room into the villager's pocket: one to three items of the first food it may
     *  take, enough to bring its hunger up toward the eat target. Takes at most the reserve rule's free margin per kind.
     *
     *  @return how many items actually arrived (0 = the room held nothing that could be taken). */
    public static int takeMeal(Activity.Context ctx, StorageBuilding room) {
        ServerLevel level = ctx.level();
        var npc = ctx.npc();
        var inv = npc.getInventory();
        float hunger;
        try {
            hunger = ctx.brain().needs().hunger;
        } catch (RuntimeException e) {
            // A hunger that cannot be read is taken as 50, halfway up the scale.
            hunger = 50f;
        }
        // Wanted hunger points, at least 10: with an eat target of 80 and hunger 50 that is 30,
        // and with hunger 75 it is 10, not 5.
        float want = Math.max(10f, (float) Config.EAT_TO.get().doubleValue() - hunger);
        long now = level.getGameTime();
        for (Option o : options(ctx, room, false)) {
            // Items needed are the wanted points over nutrition times 3.5, rounded up and kept
            // between 1 and 3: 30 wanted with nutrition 6 gives ceil(30/21) = 2 items.
            int n = Math.max(1, Math.min(3, (int) Math.ceil(want / Math.max(1f, o.food().nutrition() * 3.5f))));
            // Then cut to the reserve margin and to what the pocket can hold; a zero result moves
            // on to the next food.
            n = Math.min(n, o.free());
            n = Math.min(n, inv.capacityFor(o.sample()));
            if (n <= 0) continue;

            int took = 0;
            // Chests are drawn from in the room's order until n items have arrived, skipping any
            // the brain marks unreachable.
            for (BlockPos pos : room.findChestsWithItem(level, o.sample())) {
                if (took >= n) break;
                if (ctx.brain().isChestUnreachable(pos, now)) continue;
                // Asks only for what is still missing, so a chest holding less adds what it has
                // and the next chest supplies the rest.
                ItemStack got = room.withdrawItemFromChest(level, pos, o.sample(), n - took);
                if (got.isEmpty()) continue;
                int c = got.getCount();
                // Only items the pocket accepted count as taken.
                if (inv.addItem(got)) {
                    took += c;
                    continue;
                }
                // The pocket would not take it: put it back into village storage and drop whatever doesn't fit there.
                ItemStack left = VillageStock.put(level, ctx.mgr(), got);
                if (!left.isEmpty()) {
                    Containers.dropItemStack(level, npc.getX(), npc.getY() + 0.5, npc.getZ(), left);
                }
                // After a refused stack no more chests are tried for this food; if nothing
                // arrived, the next food in the list is tried.
                break;
            }
            // Only the first food that yields anything is taken, so a meal is always a single kind
            // of item.
            if (took > 0) {
                lastMeal.put(npc.getUUID(), o.sample().getHoverName().getString());
                // The shelves just changed: drop this villager's cached cooked-room answer.
                cookedRoomCache.remove(npc.getUUID());
                return took;
            }
        }
        return 0;
    }

    /** Fill a villager's pocket with up to {@code count} items of food from this room: cooked food, or raw only if no cooked
     *  food may be taken. Never takes more than the pocket has room for or more than is free of reserves.
     *
     *  @return how many items were picked up. */
    public static int topUp(Activity.Context ctx, StorageBuilding room, int count) {
        // A zero or negative count takes nothing and leaves the cache untouched.
        if (count <= 0) return 0;
        List<Option> opts = options(ctx, room, false);
        // Raw food is offered only when this room has no cooked food the villager may take; the
        // two are never mixed in one top-up.
        if (opts.isEmpty()) opts = options(ctx, room, true);
        ServerLevel level = ctx.level();
        var inv = ctx.npc().getInventory();
        long now = level.getGameTime();
        int took = 0;
        for (Option o : opts) {
            // Each food is capped by what is still owed to count, its reserve margin and the
            // pocket's room: with count 10 and 4 already taken, at most 6 more.
            int want = Math.min(count - took, o.free());
            want = Math.min(want, inv.capacityFor(o.sample()));
            // Chests are drawn from in the room's order, skipping unreachable ones, until this
            // food's share is met.
            for (BlockPos pos : room.findChestsWithItem(level, o.sample())) {
                if (want <= 0) break;
                if (ctx.brain().isChestUnreachable(pos, now)) continue;
                ItemStack got = room.withdrawItemFromChest(level, pos, o.sample(), want);
                if (got.isEmpty()) continue;
                int c = got.getCount();
                if (inv.addItem(got)) {
                    took += c;
                    want -= c;
                    continue;
                }
                ItemStack left = VillageStock.put(level, ctx.mgr(), got);
                if (!left.isEmpty()) {
                    Containers.dropItemStack(level, ctx.npc().getX(), ctx.npc().getY() + 0.5, ctx.npc().getZ(), left);
                }
                // A refused stack ends this food; the loop still moves on to the next one, which
                // may be refused too if the pocket is full.
                want = 0;
                break;
            }
            // Stops once the full count has arrived, even if more foods remain.
            if (took >= count) break;
        }
        // The shelves changed: drop this villager's cached cooked-room answer.
        if (took > 0) cookedRoomCache.remove(ctx.npc().getUUID());
        return took;
    }
}
