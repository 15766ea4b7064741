// Stand-in for the host villages mod: VisitorSpawnManager, a village's visitors: the merchant's
// visits (a morning roll, his coming by the bell with a purse, a stay, a departure) and the travellers staying the
// night, whose booked beds the camp checks (plain: state held in fields).
package com.alex.test.village.visitors;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.visitor.NomadEntity;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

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
     * Each tick: the merchant leaves when the stay is over; each morning the merchant roll is made, and
     * a merchant who is due comes; the village's nomads stay until they leave; the camp checks its booked beds, guests are
     * booked into beds and leaving guests settle up.
     */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (activeMerchantId != null && activeDepartureAt > 0L && now >= activeDepartureAt) {
            Entity gone = level.getEntity(activeMerchantId);
            if (gone != null) gone.discard();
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
        if (merchantDue && activeMerchantId == null) spawnMerchant(level, now);
        for (Entity e : level.getAllEntities())
            if (e instanceof NomadEntity n && n.isAlive() && village.getVillageId().equals(n.getVillageId()) && n.leaveAt() > now)
                staying.putIfAbsent(n.getUUID(), n.leaveAt());
        camp.checkBeds(level);
        camp.bookGuestBeds(level, staying);
        camp.settleBeds(level, staying);
        staying.values().removeIf(until -> until <= now);
    }

    /** Cents the merchant brings to buy with on a visit: 16 emeralds. */
    public static final int MERCHANT_PURSE = 1600;

    /** The merchant comes to the village, with his purse: he stands by the bell. */
    private void spawnMerchant(ServerLevel level, long now) {
        BlockPos bell = village.getBellPos();
        VisitorEntity merchant = DynamicVillages.VISITOR.get().create(level);
        if (bell == null || merchant == null) return;
        merchant.setVillageId(village.getVillageId());
        merchant.setCustomName(Component.literal("Merchant"));
        merchant.setPurse(MERCHANT_PURSE);
        merchant.moveTo(bell.getX() + 0.5, bell.getY(), bell.getZ() + 2.5, 0f, 0f);
        if (level.addFreshEntity(merchant)) merchantArrived(merchant.getUUID(), now);
    }
}
