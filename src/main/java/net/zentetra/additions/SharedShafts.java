/*
 * Decides whether a position stays protected from a mine's miner, so two Mines sharing one
 * vertical shaft can dig through each other's rooms. A mine's foot is its mouth stepped back
 * against the shaft direction, and two feet share a shaft when they sit in one column at most one
 * block apart in height.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MineBuilding;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Two mines in one shaft, without one keeping the other from digging. */
public final class SharedShafts {

    private SharedShafts() {}

    /**
     * Is `pos` still protected from `ownMineId`'s miner? It is not when every building whose room
     * is near it is either the own mine (when `skipOwn`) or another mine in the same shaft.
     */
    public static boolean stillProtected(VillageManager mgr, BlockPos pos, UUID ownMineId, boolean skipOwn) {
        // Feature off or missing inputs keep the usual protection.
        if (!Config.on(Config.TWO_WAY_SHAFTS) || mgr == null || ownMineId == null) return true;
        MineBuilding own = mgr.getBuilding(ownMineId) instanceof MineBuilding m ? m : null;
        if (own == null) return true;
        BlockPos foot = foot(own);
        for (Building b : mgr.getBuildings()) {
            if (!b.isNearRoom(pos)) continue;
            boolean isOwn = ownMineId.equals(b.getItemFrameId());
            // With skipOwn false the own mine is not skipped and keeps pos protected; any other
            // building near pos, or a mine in another shaft, also protects it.
            if (isOwn ? skipOwn : b instanceof MineBuilding other && sameShaft(foot, foot(other))) continue;
            return true;
        }
        // Reached only when every nearby building was skipped.
        FixLog.once("Miners dig both ways from a shaft that has two Mines");
        return false;
    }

    /** The mouth moved one step against the shaft direction. */
    private static BlockPos foot(MineBuilding mine) {
        return mine.mouth().relative(mine.shaftDirection().getOpposite());
    }

    /** Same column, and at most one block apart in height. */
    private static boolean sameShaft(BlockPos a, BlockPos b) {
        // Example: feet at (10,60,5) and (10,61,5) share a shaft; (10,62,5) would not.
        return a.getX() == b.getX() && a.getZ() == b.getZ() && Math.abs(a.getY() - b.getY()) <= 1;
    }
}
