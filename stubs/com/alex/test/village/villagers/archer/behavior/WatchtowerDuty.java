// Stand-in for the host villages mod: WatchtowerDuty (which archer holds which watchtower, kept in a map).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.WatchtowerBuilding;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;

public final class WatchtowerDuty {
    /** Archer id -> the tower (its door) it watches from. */
    private static final Map<UUID, BlockPos> ON_WATCH = new ConcurrentHashMap<>();

    private WatchtowerDuty() {}

    public static boolean isOnWatch(NpcEntity npc) { return npc != null && ON_WATCH.containsKey(npc.getNpcId()); }

    /** The door of the tower the archer watches from, or null. */
    public static BlockPos towerOf(NpcEntity npc) { return npc == null ? null : ON_WATCH.get(npc.getNpcId()); }

    /** The archer comes off watch; its tower is free again. */
    public static void leave(NpcEntity npc) { if (npc != null) ON_WATCH.remove(npc.getNpcId()); }

    /** Claims the nearest valid tower that nobody else watches from. */
    public static boolean claimNearest(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        WatchtowerBuilding best = null;
        double bestD = Double.MAX_VALUE;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof WatchtowerBuilding tower) || !tower.isValid()) continue;
            BlockPos at = tower.getDoorPos();
            if (at == null || ON_WATCH.containsValue(at)) continue;
            double d = at.distSqr(npc.blockPosition());
            if (d < bestD) { bestD = d; best = tower; }
        }
        if (best == null) return false;
        ON_WATCH.put(npc.getNpcId(), best.getDoorPos());
        return true;
    }
}
