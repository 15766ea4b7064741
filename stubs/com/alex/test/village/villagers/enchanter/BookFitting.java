// Stand-in for the host villages mod: BookFitting (villagers visit the enchanter to have their gear fitted; plain checks).
package com.alex.test.village.villagers.enchanter;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.villagers.core.Profession;

public final class BookFitting {
    private BookFitting() {}

    /** The village's enchanter, or null. */
    static NpcEntity enchanter(Activity.Context ctx) {
        for (VillagerModel m : ctx.mgr().getVillagers())
            if (m.puppet() != null && m.puppet().isAlive() && m.puppet().getProfession() == Profession.ENCHANTER) return m.puppet();
        return null;
    }

    /** Worth a visit: the village has an enchanter and the villager's main-hand tool is not enchanted. */
    public static boolean shouldVisit(Activity.Context ctx, Profession job) {
        if (job == null || job == Profession.ENCHANTER || enchanter(ctx) == null) return false;
        return !ctx.npc().getMainHandItem().isEmpty() && !ctx.npc().getMainHandItem().isEnchanted();
    }

    /** The visit: walk to the enchanter; done on arrival or when there is none. */
    public static class Visit extends Activity {
        private MoveActivity move;

        @Override
        public String name() { return "visiting the enchanter"; }

        @Override
        protected Activity.Status tick(Activity.Context ctx) {
            if (move == null) {
                NpcEntity enchanter = enchanter(ctx);
                if (enchanter == null) return Activity.Status.FAILED;
                move = new MoveActivity(enchanter.blockPosition(), 0.6F);
            }
            return move.tickOuter(ctx) == Activity.Status.RUNNING ? Activity.Status.RUNNING : Activity.Status.DONE;
        }
    }
}
