/*
 * Every 600 server ticks, scans each village's butchery rooms for loose animals and either queues
 * them for the butcher or hands them back to a ranch as let-go strays. The queue and the baby set
 * are static and in memory, and each scan rebuilds or prunes them, so a queued entry lasts at most
 * until the next scan. next() consumes the queue, taking entries for one village until one is
 * still in place and cullable. players() and toPen() are used both by the scan and by next().
 */
package net.zentetra.additions;

import com.alex.test.village.NavGraph;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.lead.LedAnimals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;

/**
 * Butchery strays: animals that wander into a butchery's room are either queued for the butcher to cull or
 * sent back to a ranch pen.
 *
 * <p>A grown animal whose kind is kept (at least two of it penned) is queued. Babies, and animals whose kind
 * is not kept, are handed back to the ranch keeping the most of their kind.
 */
public final class ButcheryStrays {

    /** An animal found in a butchery room, the butchery it was found in, and the ranch keeping the most of
     *  its kind. */
    public record Waiting(UUID animal, ButcheryBuilding butchery, RanchBuilding ranch) { }

    // Per village: the animals waiting for the butcher. Rebuilt on every scan and kept in memory only.
    private static final Map<UUID, List<Waiting>> queue = new HashMap<>();
    /**
     * Counts server ticks between scans; one counter is shared by all villages.
     */
    private static int ticks;
    // babies sent back from a butchery room, kept while they are still listed as strays
    private static final Set<UUID> babies = new HashSet<>();

    /** Is this a baby being sent back from a butchery room? */
    public static boolean returningBaby(Animal a) { return babies.contains(a.getUUID()); }

    /** Every 600 ticks: scan each butchery room, queue what can be culled, send the rest to a pen. */
    static void tick(MinecraftServer server) {
        if (!Config.on(Config.BUTCHERY_STRAYS_ON)) return;
        if (++ticks < 600) return;
        ticks = 0;
        // Clearing first drops entries next() has not taken since the last scan; they are rebuilt
        // from what is in the rooms now.
        queue.clear();
        // Collects every UUID any ranch still lists as a stray, for pruning the baby set at the
        // end.
        Set<UUID> stillStray = new HashSet<>();

        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            if (!(mgr.getLevel() instanceof ServerLevel level)) continue;
            List<RanchBuilding> ranches = new ArrayList<>();
            List<ButcheryBuilding> butcheries = new ArrayList<>();
            // A village whose building list fails to read is skipped for this scan.
            try {
                for (Building b : mgr.getBuildings()) {
                    if (!b.isValid()) continue;
                    if (b instanceof RanchBuilding r) ranches.add(r);
                    else if (b instanceof ButcheryBuilding k) butcheries.add(k);
                }
            } catch (RuntimeException ignored) { continue; }

            for (RanchBuilding r : ranches) stillStray.addAll(r.strays().keySet());
            if (butcheries.isEmpty()) continue;
            // each ranch's penned animals, read lazily once per village per scan
            Map<RanchBuilding, List<Animal>> penned = null;

            for (ButcheryBuilding k : butcheries) {
                AABB box = k.roomBox();
                // A butchery without a room box is skipped.
                if (box == null) continue;
                // rooms whose door is not loaded are skipped
                if (!level.isLoaded(k.getDoorPos())) continue;

                // The box is widened slightly so animals on its edge are found; the room check
                // below then decides.
                for (Animal a : level.getEntitiesOfClass(Animal.class, box.inflate(0.5, 1.0, 0.5),
                        LivingEntity::isAlive)) {
                    // in the room by block position or by feet cell
                    if (!k.isInRoom(a.blockPosition()) && !k.isInRoom(NavGraph.feetCell(a))) continue;
                    // Leashed, led and player-owned animals are left alone.
                    if (a.isLeashed() || LedAnimals.isLed(a) || players(a)) continue;

                    // Ranch contents are read only once an eligible animal is found, and then
                    // reused for the rest of this village.
                    if (penned == null) {
                        penned = new HashMap<>();
                        for (RanchBuilding r : ranches) penned.put(r, r.animalsInside(level));
                    }
                    // count this kind across all ranches and find the ranch keeping the most of it
                    int others = 0;
                    RanchBuilding most = null;
                    // Starting at -1 makes the first ranch the pick even when it keeps none of
                    // this kind, so most is null only when the village has no ranch.
                    int mostCount = -1;
                    for (Map.Entry<RanchBuilding, List<Animal>> e : penned.entrySet()) {
                        int n = count(e.getValue(), a.getType());
                        others += n;
                        if (n > mostCount) { mostCount = n; most = e.getKey(); }
                    }
                    // With one cow penned in all ranches, others is 1 and a grown cow goes back to
                    // that ranch; with two penned it is queued. With no ranch, a baby or unkept
                    // animal is left where it is.
                    if (a.isBaby() || others < 2 || most == null) {
                        if (most != null) {
                            // Babies are also added to stillStray, so the retainAll at the end
                            // keeps them this scan.
                            if (a.isBaby()) { babies.add(a.getUUID()); stillStray.add(a.getUUID()); }
                            toPen(level, most, a);
                        }
                    } else {
                        // The entry records the ranch keeping the most of the kind, so next() can
                        // send the animal there.
                        queue.computeIfAbsent(mgr.getVillageId(), x -> new ArrayList<>())
                                .add(new Waiting(a.getUUID(), k, most));
                    }
                }
            }
        }
        // forget babies no ranch lists as a stray any more
        babies.retainAll(stillStray);
    }

    private static int count(List<Animal> animals, EntityType<?> type) {
        int n = 0;
        for (Animal x : animals) if (x.getType() == type) n++;
        return n;
    }

    /**
     * A named, saddled or owned animal belongs to a player and is never treated as a stray.
     */
    static boolean players(Animal a) {
        return a.hasCustomName() || (a instanceof Saddleable s && s.isSaddled())
                || (a instanceof OwnableEntity o && o.getOwnerUUID() != null);
    }

    /**
     * Hands the animal to the ranch as a let-go stray, unless the ranch already let it go.
     */
    static void toPen(ServerLevel level, RanchBuilding ranch, Animal a) {
        // The current game time goes with the hand-over; an animal the ranch already let go is not
        // added again.
        if (!ranch.wasLetGo(a.getUUID())) ranch.addLetGoStray(a.getUUID(), level.getGameTime());
    }

    /**
     * The next queued animal still in its butchery room that may be culled. Queued animals that may not be
     * culled are sent back to their ranch.
     * @return the waiting animal, or null when there is none
     */
    public static Waiting next(VillageManager mgr, ServerLevel level, Predicate<Animal> cullable) {
        if (!Config.on(Config.BUTCHERY_STRAYS_ON)) return null;
        List<Waiting> l = queue.get(mgr.getVillageId());
        if (l == null) return null;
        while (!l.isEmpty()) {
            // Entries are removed as they are read, whatever the outcome, so each one is tried
            // once per scan.
            Waiting w = l.remove(0);
            // Animals that are gone, dead, leashed, led or out of the room are dropped without
            // going to a pen.
            if (!(level.getEntity(w.animal()) instanceof Animal a)) continue;
            if (!a.isAlive() || a.isLeashed() || LedAnimals.isLed(a)) continue;
            if (!w.butchery().isValid() || !w.butchery().isInRoom(a.blockPosition())) continue;
            // The first animal to pass the caller's test ends the search.
            if (cullable.test(a)) return w;
            // An animal that fails the test is handed back to its recorded ranch.
            toPen(level, w.ranch(), a);
        }
        // Null once the village's list runs empty.
        return null;
    }

    private ButcheryStrays() {}
}
