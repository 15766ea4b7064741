// Stand-in for the host villages mod: MineReservations (which mine each miner has claimed).
package com.alex.test.village.villagers.miner;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.MineBuilding;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;

public final class MineReservations {
    private static final Map<ServerLevel, Map<UUID, UUID>> BY_LEVEL = new WeakHashMap<>();

    private MineReservations() {}

    /** Mine id -> miner id, as it stood when taken. */
    public record Snapshot(Map<UUID, UUID> reserved) {}

    public static synchronized Snapshot snapshot(ServerLevel level) {
        return new Snapshot(Map.copyOf(BY_LEVEL.getOrDefault(level, Map.of())));
    }

    /** The mine's tunnel plan from its shape. */
    public static MineShaftPlan planFor(MineBuilding mine, Snapshot snapshot, VillageManager mgr) {
        MineSettings.Shape shape = mgr.mineShape(mine.getItemFrameId());
        if (shape == null || mine.mouth() == null) return null;
        return new MineShaftPlan(mine.mouth(), mine.shaftDirection(), shape.left(), shape.right(), shape.mainLength(), p -> null);
    }
}
