// Stand-in for the host villages mod: CaptainAssignmentHandler (counts barracks and captains of a village).
package com.alex.test.village.villagers.guard;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.BarracksBuilding;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;

public final class CaptainAssignmentHandler {
    private CaptainAssignmentHandler() {}

    public static int barracksCount(VillageManager mgr) {
        int n = 0;
        for (Building b : mgr.getBuildings()) if (b instanceof BarracksBuilding && b.isValid()) n++;
        return n;
    }

    /** Captains of the village, not counting {@code except} (may be null). */
    public static int captainCount(VillageManager mgr, NpcEntity except) {
        int n = 0;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc != null && npc != except && npc.getProfession() == Profession.CAPTAIN) n++;
        }
        return n;
    }

    /** One captain per barracks: true while a barracks has no captain yet. */
    public static boolean hasOpenBarracks(VillageManager mgr, NpcEntity npc) {
        return captainCount(mgr, npc) < barracksCount(mgr);
    }
}
