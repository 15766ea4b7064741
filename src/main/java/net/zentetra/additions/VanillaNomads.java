/*
 * Every 100 ticks, replaces plain vanilla villagers standing inside a village with Nomad entities
 * tied to that village. When the everywhere setting is on, it also replaces those near a player
 * that stand in no village. Villagers with a custom name, any trade experience or a level above 1
 * are never replaced. Both paths go through convert, which spawns the Nomad at the villager's
 * position with a departure schedule and removes the villager only once the Nomad has been added.
 */
package net.zentetra.additions;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.visitor.NomadEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Turns vanilla villagers inside villages into Nomads, and optionally
 * (Config.VANILLA_NOMADS_EVERYWHERE) also those near a player outside any
 * village. Villagers the player invested in are kept.
 */
final class VanillaNomads {

    private VanillaNomads() {}

    /**
     * Server-tick counter; it only decides which calls do the work.
     */
    private static int ticks;

    /** Runs every 100 ticks. */
    static void tick(MinecraftServer server) {
        // Every 100th call does the work; the rest return at once.
        if (++ticks % 100 != 0) return;
        if (!Config.on(Config.VANILLA_NOMADS_ON)) return;
        VillageManagerRegistry registry = VillageManagerRegistry.get(server);
        for (VillageManager mgr : registry.all()) {
            ServerLevel level = mgr.getLevel();
            // A village with no level, or no border box, is skipped.
            AABB box = level == null ? null : mgr.borderBounds();
            if (box == null) continue;
            // Reach 48 blocks above and below the border box.
            AABB reach = box.inflate(0, 48, 0);
            // The type check leaves out subclasses of Villager. The box is only a coarse filter,
            // and mgr.contains decides whether the villager is really inside the village. Ridden,
            // leashed and kept villagers are left alone.
            for (Villager v : level.getEntitiesOfClass(Villager.class, reach,
                    entity -> entity.getType() == EntityType.VILLAGER && entity.isAlive()
                            && !entity.isPassenger() && !entity.isLeashed()
                            && !kept(entity)
                            && mgr.contains(entity.blockPosition()))) {
                try {
                    // A failure is logged for that villager only, and the loop goes on with the
                    // rest.
                    convert(level, mgr, v);
                } catch (RuntimeException | LinkageError e) {
                    Log.info("Couldn't turn a vanilla villager into a Nomad: " + e);
                }
            }
        }
        // Optional extra run outside villages.
        if (Config.on(Config.VANILLA_NOMADS_EVERYWHERE)) {
            outside(server);
        }
    }

    /** Named, traded with or levelled villagers stay as they are. */
    static boolean kept(Villager v) {
        // Any one of these keeps the villager: a custom name, trade experience above zero, or a
        // profession level above 1.
        return v.hasCustomName() || v.getVillagerXp() > 0 || v.getVillagerData().getLevel() > 1;
    }

    // ---- Outside the villages ----

    /** Horizontal reach around each player. */
    private static final int OUTSIDE_RANGE = 96;

    /** Converts vanilla villagers near any player that stand in no village. */
    private static void outside(MinecraftServer server) {
        VillageManagerRegistry registry = VillageManagerRegistry.get(server);
        // Players standing close together have overlapping boxes; the set makes each villager be
        // handled once per pass.
        Set<Villager> seen = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerLevel level = p.serverLevel();
            // The box reaches 96 blocks sideways and 64 blocks up and down from the player's
            // bounding box.
            AABB box = p.getBoundingBox().inflate(OUTSIDE_RANGE, 64, OUTSIDE_RANGE);
            for (Villager v : level.getEntitiesOfClass(Villager.class, box,
                    entity -> entity.getType() == EntityType.VILLAGER && entity.isAlive()
                            && !entity.isPassenger() && !entity.isLeashed()
                            && !kept(entity))) {
                if (!seen.add(v)) continue;
                // Villagers inside a village are left to the village pass.
                if (registry.findVillageAt(level, v.blockPosition()) != null) continue;
                try {
                    // Passing a null manager means no village id is set, and the log line says the
                    // villager was outside any village.
                    convert(level, null, v);
                } catch (RuntimeException | LinkageError e) {
                    Log.info("Couldn't turn a vanilla villager into a Nomad: " + e);
                }
            }
        }
    }

    // ---- The mechanics shared by both paths ----

    /** Replaces the vanilla villager with a Nomad at the same spot. */
    private static void convert(ServerLevel level, VillageManager mgr, Villager v) {
        // If the entity type does not create a Nomad, nothing happens and the villager stays.
        if (!(DynamicVillages.NOMAD.get().create(level) instanceof NomadEntity nomad)) return;
        long now = level.getGameTime();
        long day = level.getDayTime();
        // Leaves 12500 ticks into the next day.
        long leaveAt = now + (24000 - day % 24000) + 12500;
        nomad.setDepartureSchedule(leaveAt, 12500, day);
        nomad.setSpawnOrigin(level, v.blockPosition());
        if (mgr != null) nomad.setVillageId(mgr.getVillageId());
        nomad.moveTo(v.getX(), v.getY(), v.getZ(), v.getYRot(), v.getXRot());
        // If the Nomad cannot be added, the villager is not discarded, so nothing is lost.
        if (!level.addFreshEntity(nomad)) return;
        level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 1.0, v.getZ(),
                8, 0.3, 0.5, 0.3, 0.02);
        // Discarding the villager comes after the successful spawn and the particles, so the Nomad
        // replaces it at the same spot.
        v.discard();
        Log.info("A vanilla villager " + (mgr != null
                ? "in " + VillageAudience.inName(mgr) : "outside any village")
                + " became a Nomad at " + v.blockPosition().toShortString());
        FixLog.once("Vanilla villagers in ZenteTra villages become Nomads");
    }
}
