// Stand-in for the host villages mod: ButcherAway, the butcher's work while the village is away
// (plain: herds are counted from the away pens and the spare beasts culled, blow by blow).
package com.alex.test.village.economy.away.jobs;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.economy.away.AwayContext;
import com.alex.test.village.economy.away.AwayPens;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public final class ButcherAway {
    /** Animals of each kind the butcher leaves alive in a pen (a breeding pair). */
    public static final int KEEP_PER_HERD = 2;

    private ButcherAway() {}

    /** One away shift of one butcher. */
    public static final class Shift {
        private final AwayContext ctx;
        private final NpcEntity npc;
        private final ProfessionSettings settings;
        private final int keep;
        private final int skill;

        public Shift(AwayContext ctx, NpcEntity npc, ProfessionSettings settings, int skill) {
            this.ctx = ctx;
            this.npc = npc;
            this.settings = settings;
            this.skill = skill;
            this.keep = KEEP_PER_HERD;
        }

        /** Adult, unnamed, unsaddled beasts of each kind that has more than {@code keep} of them. */
        public Map<EntityType<?>, List<AwayPens.Beast>> herds(AwayPens.Pen pen) {
            Map<EntityType<?>, List<AwayPens.Beast>> all = new HashMap<>();
            for (AwayPens.Beast b : pen.beasts()) {
                if (b.baby() || b.named() || b.saddled()) continue;
                all.computeIfAbsent(b.type(), t -> new ArrayList<>()).add(b);
            }
            all.values().removeIf(list -> list.size() <= keep);
            return all;
        }

        /** Culls the pen's spare beasts, leaving {@code keep} of each herd; answers the blows struck. */
        public int cull(AwayPens.Pen pen, List<AwayPens.Beast> culled) {
            ItemStack sword = npc.getMainHandItem();
            int blows = 0;
            for (List<AwayPens.Beast> herd : herds(pen).values()) {
                int spare = 0;
                for (AwayPens.Beast b : herd) if (!b.led()) spare++;
                for (AwayPens.Beast b : herd) {
                    if (spare <= keep) break;
                    if (b.led()) continue;
                    blows += ButcherActivity.blowsToKill(b.health(), sword, skill);
                    culled.add(b);
                    spare--;
                }
            }
            return blows;
        }
    }
}
