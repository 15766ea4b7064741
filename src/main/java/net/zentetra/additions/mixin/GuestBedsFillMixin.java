/*
 * Limits guest bed booking for travelers to the number of free tavern beds, when GUEST_BEDS_FILL
 * is on. At the head of bookGuestBeds, the overflow entries are removed from the caller's staying
 * map and held in an instance field. At the return they are put back. The active merchant is
 * counted first, and travelers already booked are left in place.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.TavernBuilding;
import com.alex.test.village.visitors.TravelerCamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guest bed booking only sees as many unbooked travelers as there are free
 * tavern beds; the rest are set aside for the call and put back afterwards.
 * Nobody is sent away by this.
 */
@Mixin(value = TravelerCamp.class, remap = false)
abstract class GuestBedsFillMixin {

    @Shadow(remap = false)
    @Final
    private VillageManager village;

    /**
     * Holds the entries removed for the current call from head to return; it is null when nothing
     * was set aside.
     */
    @Unique
    private Map<UUID, Long> zentetraAdditions$leftOver;

    @Shadow(remap = false)
    private TavernBuilding tavernOf() {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private List<BlockPos> freeBeds(ServerLevel level, TavernBuilding tavern) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private boolean isBooked(UUID visitor) {
        throw new AssertionError();
    }

    @Inject(method = "bookGuestBeds", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$setAside(
        ServerLevel level,
        Map<UUID, Long> staying,
        CallbackInfo ci
    ) {
        // Cleared first, so the return hook only restores what this call removed.
        zentetraAdditions$leftOver = null;
        try {
            if (!Config.on(Config.GUEST_BEDS_FILL)) return;
            TavernBuilding tavern = tavernOf();
            if (tavern == null) return;
            int free = freeBeds(level, tavern).size();
            // The active merchant gets a bed before anyone else.
            UUID merchant = village.visitors().activeMerchantId();
            // For example, with 3 free beds and an unbooked merchant staying, the merchant takes
            // one and 2 remain for the others.
            if (merchant != null && staying.containsKey(merchant) && !isBooked(merchant) && free > 0) free--;
            if (free <= 0) return;
            List<UUID> nomads = new ArrayList<>();
            for (UUID id : staying.keySet()) {
                // The merchant and travelers already booked are skipped, so they are not counted
                // against the free beds.
                if (id.equals(merchant) || isBooked(id)) continue;
                nomads.add(id);
            }
            // Enough beds for everyone, so there is nothing to set aside.
            if (nomads.size() <= free) return;
            Map<UUID, Long> leftOver = new LinkedHashMap<>();
            // The first free travelers in the map's iteration order stay; for example, with free 2
            // and travelers a, b, c, d, the entries for c and d are removed into leftOver. The
            // caller's map must accept remove.
            for (UUID id : nomads.subList(free, nomads.size())) leftOver.put(id, staying.remove(id));
            zentetraAdditions$leftOver = leftOver;
        } catch (RuntimeException | LinkageError ignored) {
            // Leaving the list alone is the base behaviour.
        }
    }

    @Inject(method = "bookGuestBeds", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$putBack(
        ServerLevel level,
        Map<UUID, Long> staying,
        CallbackInfo ci
    ) {
        Map<UUID, Long> leftOver = zentetraAdditions$leftOver;
        zentetraAdditions$leftOver = null;
        // Removed entries are restored with their original values.
        if (leftOver != null) staying.putAll(leftOver);
    }
}
