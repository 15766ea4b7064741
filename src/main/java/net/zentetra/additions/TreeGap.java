/*
 * Decides, for each candidate planting spot (a group of positions), whether any of its positions
 * lies within the configured horizontal gap of a valid, non-ranch building's shell, counting a
 * vertical band from GROWS_UP below the shell's bottom up to its top. allowed keeps only the spots
 * that pass. A gap of zero or less turns the check off.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.RanchBuilding;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Which cleared spots the lumberjacks may plant in: spots within the
 * configured gap of a building are left alone.
 */
public final class TreeGap {
    /** How far below a building's shell a spot still counts, since the
     *  tree planted there grows up into it. */
    private static final int GROWS_UP = 12;

    /** Whether a spot is too close to a valid building to plant on.
     *  Ranch buildings are skipped. */
    public static boolean tooClose(VillageManager mgr, Collection<BlockPos> spot) {
        int gap = Config.TREE_BUILDING_GAP.get();
        if (gap <= 0 || mgr == null || spot == null) return false;
        for (Building b : mgr.getBuildings()) {
            if (!b.isValid() || b instanceof RanchBuilding) continue;
            BlockPos lo = b.shellMin(), hi = b.shellMax();
            if (lo == null || hi == null || hi.getX() < lo.getX()) continue;
            for (BlockPos p : spot) {
                // Only positions in that vertical band count: for a shell spanning y 64 to 70,
                // spots at y 52 to 70 are checked and all others are skipped.
                if (p.getY() > hi.getY() || p.getY() < lo.getY() - GROWS_UP) continue;
                // Horizontal (Chebyshev) distance to the footprint.
                int dx = Math.max(0, Math.max(lo.getX() - p.getX(), p.getX() - hi.getX()));
                int dz = Math.max(0, Math.max(lo.getZ() - p.getZ(), p.getZ() - hi.getZ()));
                // Example: for a shell with x 10 to 20, a spot at x 23 gives dx 3, so with a gap
                // of 3 it is too close; one spot in range rejects the whole group.
                if (Math.max(dx, dz) <= gap) {
                    FixLog.once("Lumberjacks leave the spots next to buildings unplanted");
                    return true;
                }
            }
        }
        return false;
    }

    /** The spots a lumberjack may choose from: those not too close to a
     *  building. */
    public static List<List<BlockPos>> allowed(VillageManager mgr,
                                               List<List<BlockPos>> spots) {
        // Each group is checked separately, so a spot rejected here leaves the other groups
        // unaffected.
        return spots.stream().filter(s -> !tooClose(mgr, s)).toList();
    }

    private TreeGap() {}
}
