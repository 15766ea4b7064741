// Stand-in for Menu Expander API: SkillTreeSource (the skill tree shown in the villager screen's Skills tab).
package net.zentetra.menuexpander.api;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface SkillTreeSource {
    /** The tree for this worker and job, or null for none. */
    Tree tree(ServerPlayer player, NpcEntity npc, Profession job);

    /** `level` is the worker's skill level, -1 when the tree has no levels of its own. */
    record Tree(int level, List<Milestone> milestones, List<Stat> stats) { }

    record Milestone(int at, String label, String icon, List<Unlock> unlocks) { }

    record Unlock(String icon, String label, String effect) { }

    /** A value that grows with the level, from `from` to `to` (shown with `format`), running from level `fromLevel`. */
    record Stat(String label, String description, double from, double to, String format, int fromLevel) { }
}
