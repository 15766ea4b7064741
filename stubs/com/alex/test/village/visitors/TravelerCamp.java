// Stand-in for the host villages mod: TravelerCamp, where visitors staying the night sleep: beds
// booked in the village's tavern, a player found asleep in a booked bed, and what guests leave when they go (plain:
// bookings kept in a map).
package com.alex.test.village.visitors;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.TavernBuilding;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;

public class TravelerCamp {
    /** A bed booked for a visitor; {@code merchant} marks the merchant's own. */
    public record Booking(UUID visitor, BlockPos bed, boolean merchant) {}

    private final VillageManager village;
    private final Map<UUID, Booking> bookings = new LinkedHashMap<>();

    public TravelerCamp(VillageManager village) {
        this.village = village;
    }

    private TavernBuilding tavernOf() {
        for (Building b : village.getBuildings()) {
            if (b instanceof TavernBuilding t && t.isValid()) return t;
        }
        return null;
    }

    /** The tavern's beds nobody has booked and no player sleeps in. */
    private List<BlockPos> freeBeds(ServerLevel level, TavernBuilding tavern) {
        Set<BlockPos> taken = new HashSet<>();
        for (Booking b : bookings.values()) taken.add(b.bed());
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : tavern.getFunctionalBlocks()) {
            if (level.getBlockState(p).getBlock() instanceof BedBlock && !taken.contains(p) && sleeperIn(level, p) == null) out.add(p);
        }
        return out;
    }

    /** The player asleep in the bed, or null. */
    private static Player sleeperIn(ServerLevel level, BlockPos bed) {
        for (Player p : level.players()) if (bed.equals(p.getSleepingPos().orElse(null))) return p;
        return null;
    }

    /** Each booked bed is checked: a player asleep in it has taken it from the guest. */
    public void checkBeds(ServerLevel level) {
        for (Booking b : new ArrayList<>(bookings.values())) {
            Player sleeper = sleeperIn(level, b.bed());
            if (sleeper != null) upsetOverBed(level, sleeper, b);
        }
    }

    private boolean isBooked(UUID visitor) {
        return bookings.containsKey(visitor);
    }

    /** Books a free tavern bed for each staying visitor without one, the merchant first. */
    public void bookGuestBeds(ServerLevel level, Map<UUID, Long> staying) {
        TavernBuilding tavern = tavernOf();
        if (tavern == null) return;
        List<BlockPos> free = freeBeds(level, tavern);
        UUID merchant = village.visitors().activeMerchantId();
        List<UUID> order = new ArrayList<>(staying.keySet());
        if (merchant != null && order.remove(merchant)) order.add(0, merchant);
        for (UUID id : order) {
            if (free.isEmpty()) break;
            if (isBooked(id)) continue;
            bookings.put(id, new Booking(id, free.remove(0), id.equals(merchant)));
        }
    }

    /** A player took a guest's booked bed: the booking is lost and the village hears of it. */
    public void upsetOverBed(ServerLevel level, Player player, Booking booking) {
        bookings.remove(booking.visitor());
        player.sendSystemMessage(Component.literal(booking.merchant()
                ? "The merchant is upset: you took the bed booked for them."
                : "A traveller is upset: you took the bed booked for them."));
    }

    /**
     * Guests whose stay is over leave their bed: the merchant pays an emerald for the night, other
     * travellers leave a bite of food; both go to the village's Storage.
     */
    public void settleBeds(ServerLevel level, Map<UUID, Long> staying) {
        long now = level.getGameTime();
        List<Booking> leaving = new ArrayList<>();
        for (Booking b : bookings.values()) {
            Long until = staying.get(b.visitor());
            if (until == null || until <= now) leaving.add(b);
        }
        for (Booking b : leaving) {
            bookings.remove(b.visitor());
            ItemStack left = b.merchant() ? new ItemStack(Items.EMERALD, 1) : new ItemStack(Items.BREAD, 1);
            for (Building building : village.getBuildings()) {
                if (left.isEmpty()) break;
                if (building instanceof StorageBuilding s && s.isValid()) s.depositItems(level, left);
            }
        }
    }
}
