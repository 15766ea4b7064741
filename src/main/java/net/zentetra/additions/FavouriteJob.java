/*
 * Computes a work multiplier that is either 1 or 1 plus a configured percentage. The skills
 * overload looks up the owning model's puppet and hands it to the NpcEntity overload. Both
 * overloads catch RuntimeException and LinkageError and return 1 on failure.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;

/* Work bonus for a villager doing the job marked as their school favourite: a configurable
 * percentage, applied only when the current profession matches that favourite. */
public final class FavouriteJob {

    /** Returns 1 unless the bonus applies; falls back to 1 on any failure. */
    public static float multiplier(NpcEntity npc, Profession job) {
        try {
            // NONE and CHILD never earn the bonus, even if one of them were recorded as the
            // favourite.
            if (npc == null || job == null || job == Profession.NONE || job == Profession.CHILD) return 1F;
            int pct = Config.SKILLS_FAVOURITE_BONUS.get();
            if (pct <= 0) return 1F;
            if (npc.getProfession() != job) return 1F;            // must currently work this job
            if (npc.schoolFavouriteJob() != job) return 1F;       // ...and have it as their favourite

            // Example: a percentage of 25 gives 1.25. There is no upper cap here, so 150 gives
            // 2.5.
            return 1F + pct / 100F;
        } catch (RuntimeException | LinkageError e) { return 1F; }
    }

    /** Same lookup starting from skills, via the model they are owned by. */
    public static float multiplier(VillagerSkills skills, Profession job) {
        try {
            // Skills objects that do not implement Owned have no owner to look up, so they get 1.
            if (!(skills instanceof Owned o)) return 1F;
            VillagerModel m = o.zentetraAdditions$owner();
            if (m == null) return 1F;
            return multiplier(m.puppet(), job);
        } catch (RuntimeException | LinkageError e) { return 1F; }
    }

    /** Lets a VillagerSkills instance carry a reference to its owning model. */
    public interface Owned {
        void zentetraAdditions$setOwner(VillagerModel owner);
        VillagerModel zentetraAdditions$owner();
    }

    private FavouriteJob() {}
}
