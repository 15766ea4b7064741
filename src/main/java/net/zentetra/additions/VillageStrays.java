/*
 * Every 600 counted server ticks, ranchers in each village whose fetch-strays setting is on
 * collect grown animals that wander near the village's buildings. For each village, tick calls
 * scan. Scan first collects the ranches and the door of every building. For each loaded ranch it
 * works out which kinds the ranch keeps and how much room is left for each kind. It then searches
 * around every door, drops animals that aren't strays, and hands each remaining one to
 * ButcheryStrays.toPen for a ranch with room, lowering that ranch's room as it goes.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.lead.LedAnimals;
import com.alex.test.village.villagers.rancher.RanchRoundUp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;

/**
 * Ranchers round up livestock wandering inside the village within {@code near}
 * blocks of its buildings. An animal is only sent to a ranch that already keeps
 * its kind and still has room for it.
 */
final class VillageStrays {
    private VillageStrays() {}

    private static final UUID NOBODY = new UUID(0L, 0L);
    /**
     * Server-tick counter shared by all villages and reset after each round, so a scan runs every
     * 600th counted tick, which is 30 seconds at the normal 20 ticks per second. It doesn't
     * advance while the feature is off, because the config check comes first.
     */
    private static int ticks;

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.WANDERERS_ON) || ++ticks < 600) return;
        ticks = 0;
        int near = Config.WANDERERS_NEAR.get();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            if (!(mgr.getLevel() instanceof ServerLevel level)) continue;
            // per village. Default on.
            if (!MenuExpanderBridge.villageBool(mgr, "additions.fetch_strays", true)) continue;
            // A failure while scanning one village is swallowed, so the remaining villages are
            // still scanned this round.
            try {
                scan(mgr, level, near);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    private static void scan(VillageManager mgr, ServerLevel level, int near) {
        List<RanchBuilding> ranches = new ArrayList<>();
        List<BlockPos> doors = new ArrayList<>();
        // Every valid building with a door adds its door as a search centre. Ranches also go into
        // a list that serves as both the pen check and the candidate homes.
        for (Building b : mgr.getBuildings()) {
            if (!b.isValid() || b.getDoorPos() == null) continue;
            if (b instanceof RanchBuilding r) ranches.add(r);
            doors.add(b.getDoorPos());
        }
        if (ranches.isEmpty()) return;
        long now = level.getGameTime();

        // Per-ranch what it keeps and how much room is left, counting strays
        // already out so two ticks don't over-fill a pen.
        Map<RanchBuilding, Set<EntityType<?>>> keeps = new HashMap<>();
        Map<RanchBuilding, Map<EntityType<?>, Integer>> room = new HashMap<>();
        // UUIDs of animals that a loaded ranch already lists as strays; they are skipped below so
        // the same animal isn't sent twice.
        Set<java.util.UUID> alreadyListed = new HashSet<>();
        for (RanchBuilding r : ranches) {
            if (!level.isLoaded(r.getDoorPos())) continue; // chunk not loaded this tick
            Set<EntityType<?>> kinds = new HashSet<>();
            // A ranch keeps a kind only if at least one animal of that kind is inside it now, so a
            // ranch with no animals accepts nothing.
            for (Animal a : r.animalsInside(level)) kinds.add(a.getType());
            keeps.put(r, kinds);
            // Copied into a new HashMap so the decrements below change this copy, not the map
            // roomIn returned.
            Map<EntityType<?>, Integer> left = new HashMap<>(RanchRoundUp.roomIn(level, r, NOBODY, now));
            for (UUID id : r.strays().keySet()) {
                // Each stray already on its way counts against room for its kind. For example,
                // room 3 for sheep with two sheep strays out leaves 1. Kinds missing from roomIn's
                // map aren't added, and a stray whose entity isn't found doesn't count.
                if (level.getEntity(id) instanceof Animal a)
                    left.computeIfPresent(a.getType(), (t, n) -> n - 1);
            }
            room.put(r, left);
            alreadyListed.addAll(r.strays().keySet());
        }
        if (keeps.isEmpty()) return; // no ranch is loaded
        Set<UUID> seen = new HashSet<>();
        int listed = 0;
        for (BlockPos door : doors) {
            if (!level.isLoaded(door)) continue; // chunk not loaded this tick
            // The search box is the door block grown by near blocks on each horizontal side and 8
            // blocks up and down; with near 10 it spans 21 by 17 by 21 blocks.
            for (Animal a : level.getEntitiesOfClass(Animal.class,
                    new AABB(door).inflate(near, 8, near), LivingEntity::isAlive)) {
                // Boxes around neighbouring doors overlap, so seen makes sure each animal is
                // handled once per scan.
                if (!seen.add(a.getUUID())) continue;
                if (alreadyListed.contains(a.getUUID())) continue;
                BlockPos at = a.blockPosition();
                // Only animals inside the village border; pens' own tiles
                // are penned stock, not strays.
                if (!mgr.contains(at)) continue;
                if (a.isBaby() || a.isLeashed() || LedAnimals.isLed(a)) continue;
                if (ButcheryStrays.players(a)) continue;
                if (RanchRoundUp.inButchery(mgr, a)) continue;
                // This check covers every ranch, including ranches left out of keeps because their
                // door chunk isn't loaded.
                if (inAnyPen(level, ranches, at)) continue;
                RanchBuilding home = homeFor(a.getType(), keeps, room);
                if (home == null) continue; // no ranch keeps this kind with room left
                ButcheryStrays.toPen(level, home, a);
                // homeFor only returns a ranch with a positive count for this kind, so the key
                // exists and merge lowers it by one. With room 1, the next animal of that kind
                // finds no place in that ranch.
                room.get(home).merge(a.getType(), -1, Integer::sum);
                listed++;
            }
        }
        if (listed > 0) FixLog.once("Ranchers bring in wandering animals near the buildings");
    }

    private static boolean inAnyPen(ServerLevel level, List<RanchBuilding> ranches, BlockPos at) {
        for (RanchBuilding r : ranches) if (r.isPenTile(level, at)) return true;
        return false;
    }

    /** The first ranch that keeps this kind and still has room for it. */
    private static RanchBuilding homeFor(EntityType<?> kind,
            Map<RanchBuilding, Set<EntityType<?>>> keeps,
            Map<RanchBuilding, Map<EntityType<?>, Integer>> room) {
        // The iteration is over a HashMap, so when several ranches qualify, the ranch returned
        // doesn't follow the building order.
        for (var e : keeps.entrySet()) {
            if (!e.getValue().contains(kind)) continue;
            if (room.get(e.getKey()).getOrDefault(kind, 0) <= 0) continue;
            return e.getKey();
        }
        return null;
    }
}
