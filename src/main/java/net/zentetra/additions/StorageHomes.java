/*
 * Per worker, at most once every 600 game ticks, check sorts the candidate stacks into items that
 * no valid Storage building would accept. It stores that tally under the worker in a per-village
 * map and hands the whole village map to warn. hasHome decides acceptance chest by chest, using
 * the item-frame set when a chest has one and the deposit filters otherwise. warn sums every
 * worker's latest tally, throttles itself per village, and sends one gold chat line plus a diary
 * entry. All three maps are static and shared by every village.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Complains, per village, when villagers carry items that no Storage
 * building's chests will take, telling the player which chest to set to
 * "Anything".
 */
public final class StorageHomes {

    private StorageHomes() {}

    /** Worker id -> game time of that worker's last check. */
    private static final Map<UUID, Long> lastCheck = new HashMap<>();
    /** Village -> game time of the last full complaint. */
    private static final Map<UUID, Long> lastWarn = new HashMap<>();
    /** Village -> worker id -> homeless item -> count, as of that worker's last check. */
    private static final Map<UUID, Map<UUID, Map<Item, Integer>>> homeless = new HashMap<>();

    /** Records which of a worker's candidate items have no storage home, and warns the village. */
    public static void check(Activity.Context ctx, List<ItemStack> candidates) {
        // Disabled alerts or an empty candidate list return before the worker's throttle time is
        // touched, so the next non-empty call still runs at once.
        if (!Config.on(Config.STORAGE_ALERTS_ON) || candidates == null || candidates.isEmpty()) return;
        long now = ctx.level().getGameTime();
        UUID npc = ctx.model().npcId;
        Long last = lastCheck.get(npc);
        // Example: after a check at tick 1000, calls up to tick 1599 return here and tick 1600
        // passes.
        if (last != null && now - last < 600) return;       // 30s per worker
        // The stamp is written before the work, so a failure below still counts as this worker's
        // check.
        lastCheck.put(npc, now);
        VillageManager mgr = ctx.mgr();

        Map<Item, Integer> mine = new LinkedHashMap<>();
        Map<Item, Boolean> seen = new HashMap<>();
        for (ItemStack s : candidates) {
            if (s.isEmpty()) continue;
            // seen caches the answer per item for this call, so several stacks of one item scan
            // the buildings only once; the first stack of an item decides for all its stacks.
            boolean home = seen.computeIfAbsent(s.getItem(), i -> hasHome(ctx.level(), mgr, s));
            // Counts of the same item add up: stacks of 64 and 10 give 74.
            if (!home) mine.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        Map<UUID, Map<Item, Integer>> village = homeless.computeIfAbsent(mgr.getVillageId(), k -> new HashMap<>());
        // A worker whose items all have a home is dropped, so its old tally stops feeding the
        // village total, and no warning is sent.
        if (mine.isEmpty()) {
            village.remove(npc);
            return;
        }
        // Each check replaces the worker's previous tally rather than adding to it, so the village
        // total reflects each worker's latest check.
        village.put(npc, mine);
        warn(ctx, village, now);
    }

    /** Would a deposit chest here accept the stack? Conservative: any chest we
     *  cannot read counts as a home, so it never triggers a false complaint. */
    private static boolean hasHome(ServerLevel level, VillageManager mgr, ItemStack stack) {
        boolean anyStorage = false;
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof StorageBuilding storage) || !b.isValid()) continue;
            anyStorage = true;
            for (BlockPos pos : storage.getFunctionalBlocks()) {
                try {
                    Set<Item> frame = storage.frameFilter(level, pos);
                    // A non-empty frame set overrides the deposit filters for that chest, so only
                    // the listed items are accepted there; a null or empty set falls through to
                    // the filters.
                    if (frame != null && !frame.isEmpty()) {
                        if (frame.contains(stack.getItem())) return true;
                    } else if (StorageBuilding.DepositFilter.anyAccepts(
                            storage.depositFilters(level, pos), stack)) {
                        return true;
                    }
                } catch (RuntimeException | LinkageError e) {
                    return true;
                }
            }
        }
        return !anyStorage; // no chest at all: a missing-storage problem, not a filter one
    }

    private static void warn(Activity.Context ctx, Map<UUID, Map<Item, Integer>> village, long now) {
        UUID id = ctx.mgr().getVillageId();
        Long last = lastWarn.get(id);
        // Per-village throttle at 1200 ticks per minute: with STORAGE_ALERT_MINUTES at 5, the next
        // complaint needs 6000 ticks.
        if (last != null && now - last < Config.STORAGE_ALERT_MINUTES.get() * 1200L) return;
        Map<Item, Integer> total = new LinkedHashMap<>();
        int carriers = 0;
        // carriers counts every worker entry in the map; check stores only non-empty tallies, so
        // each counted worker holds at least one homeless item.
        for (Map<Item, Integer> m : village.values()) {
            carriers++;
            m.forEach((item, n) -> total.merge(item, n, Integer::sum));
        }
        // The throttle stamp is written only when there is something to report.
        if (total.isEmpty()) return;
        lastWarn.put(id, now);
        StringBuilder items = new StringBuilder();
        int shown = 0;
        // Items are ordered by count, largest first.
        for (Map.Entry<Item, Integer> e : total.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).toList()) {
            // shown++ == 6 fires on the seventh entry, so at most six items are listed, followed
            // by "and more" when others remain.
            if (shown++ == 6) { items.append(" and more"); break; }
            if (!items.isEmpty()) items.append(", ");
            // Each entry reads as the count followed by the item's display name in lower case,
            // such as "74 cobblestone".
            items.append(e.getValue()).append(" ").append(
                    e.getKey().getDescription().getString().toLowerCase(Locale.ROOT));
        }
        Component msg = Component.literal("📦 " + VillageAudience.name(ctx.mgr())
                + ": no Storage chest takes " + items + " ("
                + carriers + (carriers == 1 ? " villager is" : " villagers are")
                + " carrying them). Set a chest to \"Anything\" in its Manage settings,"
                + " or put one of these items in an item frame on a chest.")
                .withStyle(ChatFormatting.GOLD);
        VillageAudience.routine(ctx.level().getServer(), ctx.mgr(), msg);
        // Diary failures are swallowed; by this point the chat warning has already gone out.
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " STORAGE no chest takes " + items);
        } catch (RuntimeException | LinkageError ignored) {}
        FixLog.once("Villages are told when no Storage chest takes what villagers carry");
    }
}
