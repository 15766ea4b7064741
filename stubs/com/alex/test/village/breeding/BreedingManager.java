// Stand-in for the host villages mod: BreedingManager, a village's births (plain: two grown-ups asleep at home, room and
// beds, then a child, given a free house bed; no chance rolled).
package com.alex.test.village.breeding;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.HouseBuilding;
import com.alex.test.village.villagers.core.Profession;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BreedingManager {
    /** Ticks between two attempts. */
    public static final long INTERVAL = 2400L;

    private final VillageManager village;
    private long lastAttemptGameTime = -INTERVAL;

    public BreedingManager(VillageManager village) {
        this.village = village;
    }

    public long lastAttemptGameTime() { return lastAttemptGameTime; }

    /** Beds of valid houses. */
    public int countHouseBeds() {
        int n = 0;
        for (Building b : village.getBuildings())
            if (b instanceof HouseBuilding h && h.isValid()) n += h.getBeds().size();
        return n;
    }

    /** Whether two grown-ups are asleep in their beds of the same house. */
    private boolean coupleAtHome() {
        Map<Building, Integer> asleep = new HashMap<>();
        for (VillagerModel m : village.getVillagers()) {
            if (m.puppet() == null || m.puppet().getProfession() == Profession.CHILD || !village.isSleepingInAssignedBed(m)) continue;
            if (village.getAssignedBedBuilding(m.npcId) instanceof HouseBuilding house && asleep.merge(house, 1, Integer::sum) >= 2) return true;
        }
        return false;
    }

    /** Tries for a baby: a couple asleep at home, room under the cap of 64, a free bed, births on; true when one was born. */
    public boolean tryBreedAt(ServerLevel level, long gameTime, boolean skipObserves) {
        if (!skipObserves && gameTime - lastAttemptGameTime < INTERVAL) return false;
        int people = village.getVillagers().size();
        if (!village.rules().birthsEnabled() || people >= 64 || countHouseBeds() <= people || !coupleAtHome()) return false;
        lastAttemptGameTime = gameTime;
        NpcEntity baby = DynamicVillages.NPC.get().create(level);
        if (baby == null) return false;
        BlockPos bell = village.getBellPos();
        baby.moveTo(bell.getX() + 0.5, bell.getY() + 1, bell.getZ() + 0.5, 0f, 0f);
        baby.setProfession(Profession.CHILD);
        if (!level.addFreshEntity(baby)) return false;
        village.bindVillager(baby);
        village.requestBedFor(village.getModel(baby.getNpcId()));   // a free house bed, if any
        return true;
    }
}
