// Stand-in for the host villages mod: MerchantTransactions, trading with the visiting merchant
// (plain: finds the village's merchant when it is there and awake).
package com.alex.test.village.visitors;

import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public final class MerchantTransactions {
    private MerchantTransactions() {}

    /** The village's merchant if one is visiting, loaded, alive and awake; else null. */
    public static VisitorEntity openMerchant(ServerLevel level, VillageManager mgr) {
        UUID id = mgr.visitors().activeMerchantId();
        if (id == null) return null;
        if (!(level.getEntity(id) instanceof VisitorEntity v) || !v.isAlive()) return null;
        return TravelerNight.isAsleep(v) ? null : v;
    }
}
