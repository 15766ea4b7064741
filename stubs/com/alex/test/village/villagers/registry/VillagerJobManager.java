// Stand-in for the host villages mod: VillagerJobManager (gives villagers their jobs; plain state changes).
package com.alex.test.village.villagers.registry;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;

public final class VillagerJobManager {
    private VillagerJobManager() {}

    /** A grown villager's first job; false for a baby, which gets none. */
    public static boolean applyFirstTime(NpcEntity npc, Profession job) {
        if (npc == null || npc.isBaby()) return false;
        npc.setProfession(job);
        return true;
    }

    /** Has the villager's brain take up its work at once. */
    public static void requestImmediateWorkStart(NpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        VillageManager mgr = npc.resolveVillageManager(level);
        VillagerModel model = mgr == null ? null : mgr.getModel(npc.getNpcId());
        if (model == null || model.brain() == null) return;
        WorkActivity work = VillagerRegistry.workFor(npc.getProfession());
        if (work != null) model.brain().forceActivity(work);
    }

    /** Switches the villager to {@code target}; undone when the first assignment fails. */
    private static boolean commitSwitch(NpcEntity villager, Profession target, int replacementSlot,
                                        Predicate<NpcEntity> firstAssignment) {
        Profession before = villager.getProfession();
        if (target == null || target == before) return false;
        villager.setProfession(target);
        if (firstAssignment.test(villager)) return true;
        villager.setProfession(before);
        return false;
    }
}
