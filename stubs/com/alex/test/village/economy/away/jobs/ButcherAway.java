// Stand-in for the host villages mod: ButcherAway, the butcher's work while the village's owner is away
// (plain: each dawn, a shift for the day past: herds are counted from the away pens and the spare beasts culled, blow by
// blow; the culled animals leave the pens and their meat goes to Storage, noted for the away report).
package com.alex.test.village.economy.away.jobs;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.away.AwayContext;
import com.alex.test.village.economy.away.AwayPens;
import com.alex.test.village.economy.away.AwayXp;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ButcherAway {
    /** Animals of each kind the butcher leaves alive in a pen (a breeding pair). */
    public static final int KEEP_PER_HERD = 2;

    private ButcherAway() {}

    /** While the village's owner is away its butchers leave the herds to the away shift. */
    public static boolean leftToShift(VillageManager mgr) { return mgr.ownerAwaySince() >= 0; }

    /** The village's tick: at dawn, while its owner is away, each butcher's shift for the day past over the village's
     *  pens: the beasts it culls leave the pens, their meat goes to Storage (noted as made while away), and the butcher
     *  earns the experience of the day's working hours. */
    public static void dawn(VillageManager mgr, ServerLevel level) {
        if (level.getDayTime() % 24000L != 0 || !leftToShift(mgr)) return;
        AwayContext ctx = new AwayContext(mgr, level, 24000L);
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc == null || npc.getProfession() != Profession.BUTCHER) continue;
            Shift shift = new Shift(ctx, npc, ProfessionSettings.of(npc, ButcherActivity.SCHEMA), ButcherActivity.skillLevel(npc));
            List<AwayPens.Beast> culled = new ArrayList<>();
            for (AwayPens.Pen pen : AwayPens.of(level, mgr)) shift.cull(pen, culled);
            for (AwayPens.Beast b : culled) {
                Entity animal = level.getEntity(b.id());
                if (animal != null) animal.discard();
                Item meat = RanchAnimals.meatFor(b.type());
                StorageBuilding storage = storage(mgr);
                if (meat == null || storage == null) continue;
                if (storage.depositItems(level, VillageItemOwnership.produce(new ItemStack(meat), mgr)).isEmpty())
                    mgr.awayMade().merge(BuiltInRegistries.ITEM.getKey(meat).toString(), 1, Integer::sum);
            }
            AwayXp.grant(m.brain().skills(), Profession.BUTCHER, ctx.ticksAway / 2000F);
        }
    }

    private static StorageBuilding storage(VillageManager mgr) {
        for (Building b : mgr.getBuildings()) if (b instanceof StorageBuilding s && s.isValid()) return s;
        return null;
    }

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
