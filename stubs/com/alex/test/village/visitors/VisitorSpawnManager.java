// Stand-in for the host villages mod: VisitorSpawnManager, a village's visitors: the merchant's
// visits (a morning roll, a stay, a departure) and the travellers staying the night (plain: state
// held in fields; the visitor entities themselves are put in the world by whoever spawns them).
package com.alex.test.village.visitors;

import com.alex.test.village.VillageManager;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class VisitorSpawnManager {
    /** How long a merchant stays: one day. */
    public static final long MERCHANT_STAY = 24000L;

    private final VillageManager village;
    private final TravelerCamp camp;
    /** Visitors staying the night, with the game time they leave. */
    private final Map<UUID, Long> staying = new LinkedHashMap<>();
    private UUID activeMerchantId;
    private long activeDepartureAt;
    private int merchantCount;
    private int merchantMornings;
    private int foundingMorning;
    private long lastMorningDay = Long.MIN_VALUE;
    private boolean merchantDue;

    public VisitorSpawnManager(VillageManager village) {
        this.village = village;
        this.camp = new TravelerCamp(village);
    }

    public UUID activeMerchantId() { return activeMerchantId; }

    public TravelerCamp camp() { return camp; }

    /** A merchant entity came to the village; it stays for {@link #MERCHANT_STAY} ticks. */
    public void merchantArrived(UUID merchant, long gameTime) {
        activeMerchantId = merchant;
        activeDepartureAt = gameTime + MERCHANT_STAY;
        staying.put(merchant, activeDepartureAt);
        merchantCount++;
        merchantMornings = 0;
        merchantDue = false;
    }

    /**
     * Each tick: the merchant leaves when the stay is over; each morning the merchant roll is made;
     * guests are booked into beds and leaving guests settle up.
     */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (activeMerchantId != null && activeDepartureAt > 0L && now >= activeDepartureAt) {
            staying.put(activeMerchantId, now);
            activeMerchantId = null;
            activeDepartureAt = 0L;
        }
        long day = Math.floorDiv(level.getDayTime(), 24000L);
        if (day != lastMorningDay) {
            lastMorningDay = day;
            foundingMorning++;
            if (activeMerchantId == null) {
                merchantMornings++;
                double chance = TravelerLifecycleRules.merchantChanceForMorning(merchantCount, merchantMornings,
                        foundingMorning);
                merchantDue = level.random.nextDouble() < chance;
            }
        }
        camp.bookGuestBeds(level, staying);
        camp.settleBeds(level, staying);
        staying.values().removeIf(until -> until <= now);
    }
}
