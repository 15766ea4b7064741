/*
 * Decides whether a druid should refill dug-out mine cells before tending crops. Config and
 * payment gates are checked on every call. After them, a per-village answer is reused for 200
 * ticks, and otherwise it is worked out from the cobble in stock (DruidPayment.available) and from
 * mostDug(), which scans each mine's shaft plan for dug-out cells.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MineBuilding;
import com.alex.test.village.villagers.miner.MineReservations;
import com.alex.test.village.villagers.miner.MineShaftPlan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Decides whether the druid refills dug-out mine cells before tending crops.
 */
public final class DruidMinesFirst {

    private DruidMinesFirst() {}

    /**
     * Village -> {game time of the check, 1 if a refill comes first else 0}.
     * The answer is reused for 200 ticks (10 seconds).
     */
    private static final Map<UUID, long[]> cache = new HashMap<>();

    /**
     * <p>Should the druid refill the mine before the crops?</p>
     * <p>
     * true if refills are on and paid for, the village has at least <i>DRUID_REFILL_FROM</i> cobble,
     * and some mine has at least that many open cells.
     * </p>
     */
    public static boolean refillBeforeCrops(Activity.Context ctx) {
        int need = Config.DRUID_REFILL_FROM.get();
        // Either setting at 0 or below turns refills off before any cache or world lookup.
        if (need <= 0 || Config.DRUID_COBBLE.get() <= 0) return false;
        // Payment is checked before the cache, so a change to the menu row takes effect at once.
        if (!DruidPayment.paysFor(ctx)) return false;

        long now = ctx.level().getGameTime();
        long[] c = cache.get(ctx.mgr().getVillageId());
        // Example: an answer cached at 1000 is reused at 1150 (150 < 200) and worked out again at
        // 1200.
        if (c != null && now - c[0] < 200) return c[1] == 1;

        // The && skips the mine scan when there is not enough cobble.
        boolean yes = DruidPayment.available(ctx) >= need && mostDug(ctx) >= need;
        cache.put(ctx.mgr().getVillageId(), new long[] {now, yes ? 1 : 0});

        return yes;
    }

    /** The largest count of open cells in any one valid, unpaused mine. */
    private static int mostDug(Activity.Context ctx) {
        ServerLevel level = ctx.level();
        int best = 0;

        try {
            // One reservation snapshot is shared by every mine in the loop.
            MineReservations.Snapshot snapshot = MineReservations.snapshot(level);
            for (Building b : ctx.mgr().getBuildings()) {
                if (!(b instanceof MineBuilding mine)) continue;
                if (!mine.isValid() || ctx.mgr().mineShape(mine.getItemFrameId()).paused()) continue;

                MineShaftPlan plan = MineReservations.planFor(mine, snapshot, ctx.mgr());
                if (plan == null) continue;

                int open = 0;
                for (int i = 0; i < plan.cellCount(); i++) {
                    MineShaftPlan.Cell cell = plan.cell(i);
                    // A null cell or an unloaded floor ends the scan of this mine, so cells after
                    // it are not counted.
                    if (cell == null) break;

                    BlockPos f = cell.floor();
                    if (!level.isLoaded(f)) break;

                    // The two blocks above the floor: air without sky above counts as dug out.
                    for (int dy = 0; dy < 2; dy++) {
                        BlockPos p = f.above(dy);
                        // Each cell adds 0 to 2. A plan with 3 fully dug cells gives 6.
                        if (level.getBlockState(p).isAir() && !level.canSeeSky(p)) open++;
                    }
                }

                // This takes the maximum, not the sum, because need is compared against a single
                // mine.
                best = Math.max(best, open);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // On any failure, report nothing dug.
            return 0;
        }

        return best;
    }
}
