/*
 * Decides which herds a butcher may cull from, using two rules: a floor of grown, unleashed adults
 * each herd keeps, and a per-species cap above which a ranch's grown surplus is always offered.
 * filter() combines both rules and orders the result with biggestFirst(). overCap() counts a
 * ranch's non-player meat animals against cap(). Failed cap config reads fall back to off and 12.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.economy.away.AwayPens;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;

/** Herd decisions for the butcher: the adult floor a herd keeps and the per-species herd-size cap. */
public final class ButcherHerd {
    private ButcherHerd() {}

    /** The adults a herd keeps alive: the base for the profession, plus the menu's extra. */
    public static int floor(NpcEntity npc, ProfessionSettings settings) {
        // The extra is clamped at zero, so a negative menu value never lowers the base.
        return ButcherActivity.keepAdults(settings)
                + Math.max(0, MenuExpanderBridge.rowInt(npc, "additions.extra_adults",
                Config.BUTCHER_HERD_EXTRA.get().intValue()));
    }

    /** The herds the butcher may see: herds at or under the floor are hidden, and herds over the cap are
     *  always included. Biggest herd first. */
    public static Map<EntityType<?>, List<Animal>> filter(Activity.Context ctx, RanchBuilding ranch,
                                                          ProfessionSettings settings,
                                                          Map<EntityType<?>, List<Animal>> herds) {
        boolean floorOn = Config.on(Config.BUTCHER_HERD_ON);
        // The cap check needs a ranch; without one, over is empty and only the floor applies.
        Map<EntityType<?>, List<Animal>> over = capOn() && ranch != null
                ? overCap(ranch.animalsInside(ctx.level())) : Map.of();
        // A null input comes back as null, and with both rules idle the input map comes back
        // unchanged and unsorted.
        if (herds == null || (!floorOn && over.isEmpty())) return herds;
        int floor = floorOn ? floor(ctx.npc(), settings) : 0;
        Map<EntityType<?>, List<Animal>> out = new HashMap<>();
        for (Map.Entry<EntityType<?>, List<Animal>> e : herds.entrySet()) {
            // A herd stays when the floor is off, its species is over the cap, or it has more
            // spare adults than the floor: with a floor of 5, a herd of exactly 5 spare is hidden
            // and one of 6 is shown.
            if (!floorOn || over.containsKey(e.getKey()) || spare(e.getValue()) > floor) {
                out.put(e.getKey(), e.getValue());
            }
        }
        // Over-cap species missing from the input are added with their grown animals; putIfAbsent
        // keeps the caller's list where both have one.
        for (Map.Entry<EntityType<?>, List<Animal>> e : over.entrySet()) out.putIfAbsent(e.getKey(), e.getValue());
        return biggestFirst(out);
    }

    /** Is the herd-size cap switched on? */
    public static boolean capOn() {
        // A failed or mistyped config read counts as off.
        try { return Config.HERD_CAP_ON.get().booleanValue(); }
        catch (RuntimeException e) { return false; }
    }

    /** Limits a keep count to the cap when the cap is on. */
    public static int keepUnderCap(int keep) {
        // With the cap on at 12, a keep of 15 becomes 12.
        return capOn() ? Math.min(keep, cap()) : keep;
    }

    /** How many of one species a pen may hold before the surplus is culled. */
    public static int cap() {
        try { return Config.HERD_CAP.get().intValue(); }
        catch (RuntimeException e) { return 12; }
    }

    private static boolean players(Animal a) { return ButcherActivity.isPlayersAnimal(a); }

    /** The species over the cap, with their grown members. Only non-player animals that give meat are
     *  counted; babies count towards the cap but are not returned. */
    public static Map<EntityType<?>, List<Animal>> overCap(List<Animal> inside) {
        Map<EntityType<?>, Integer> count = new HashMap<>();
        Map<EntityType<?>, List<Animal>> grown = new HashMap<>();
        for (Animal a : inside) {
            if (a == null || players(a) || RanchAnimals.meatFor(a.getType()) == null) continue;
            // Babies are counted toward the cap, but only grown animals go into the lists.
            count.merge(a.getType(), 1, Integer::sum);
            if (!a.isBaby()) grown.computeIfAbsent(a.getType(), t -> new ArrayList<>()).add(a);
        }
        int cap = cap();
        Map<EntityType<?>, List<Animal>> out = new HashMap<>();
        for (Map.Entry<EntityType<?>, Integer> e : count.entrySet()) {
            List<Animal> g = grown.get(e.getKey());
            // Over means strictly more than the cap: with a cap of 12, 13 cows including 3 babies
            // return the 10 grown ones, and a species over the cap with only babies is left out.
            if (e.getValue() > cap && g != null) out.put(e.getKey(), g);
        }
        return out;
    }

    /** Is the ranch over cap for this species? */
    public static boolean overCap(Activity.Context ctx, RanchBuilding ranch, EntityType<?> kind) {
        return capOn() && ranch != null && overCap(ranch.animalsInside(ctx.level())).containsKey(kind);
    }

    /** How many unnamed, unsaddled animals of one species an away pen holds. */
    public static int awayCount(AwayPens.Pen pen, EntityType<?> kind) {
        int n = 0;
        for (AwayPens.Beast b : pen.beasts()) {
            if (b.type() == kind && !b.named() && !b.saddled()) n++;
        }
        return n;
    }

    /** Biggest herd first. Stable for equal sizes. */
    public static <T> Map<EntityType<?>, List<T>> biggestFirst(Map<EntityType<?>, List<T>> herds) {
        // Fewer than two herds come back as the same map.
        if (herds.size() < 2) return herds;
        List<Map.Entry<EntityType<?>, List<T>>> kinds = new ArrayList<>(herds.entrySet());
        // List.sort is stable, so equal sizes keep the input map's iteration order, and the
        // LinkedHashMap keeps the sorted order.
        kinds.sort((x, y) -> Integer.compare(y.getValue().size(), x.getValue().size()));
        Map<EntityType<?>, List<T>> out = new LinkedHashMap<>();
        for (Map.Entry<EntityType<?>, List<T>> e : kinds) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** The grown, unleashed animals in a herd. */
    private static int spare(List<Animal> herd) {
        int n = 0;
        for (Animal a : herd) {
            // Nulls, babies and leashed animals do not count toward the floor.
            if (a != null && !a.isBaby() && !a.isLeashed()) n++;
        }
        return n;
    }
}
