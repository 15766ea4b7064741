/*
 * Picks the NPC's own bed house as the place to shelter, or returns null so the usual shelter
 * choice stands. house runs a chain of checks: config, a valid house with a nav mesh, not overrun,
 * within the configured distance, no monster nearer the door, and ShelterWatch finding nothing
 * inside. Any failed check or thrown error yields null. isHome tells whether a given shelter is
 * that same house.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.shelter.ShelterWatch;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * When sheltering, use the house with your own bed first, if it is close enough, not overrun and
 * no monster is nearer its door than you are.
 */
public final class ShelterHomes {

    private ShelterHomes() {}

    /** The pace at which villagers run for shelter. */
    public static final float RUN_SPEED = 0.7f;

    /** The house to shelter in, if you have one worth running to. null keeps SHELTER as it was. */
    public static Building house(Activity.Context ctx) {
        if (!Config.on(Config.SHELTER_LIFE_ON) || !Config.on(Config.SHELTER_HOME_FIRST)) return null;
        try {
            Building house = ctx.mgr().getAssignedBedBuilding(ctx.model().npcId);
            if (house == null || !house.isValid() || house.getNavMeshBlocks().isEmpty()) return null;
            long now = ctx.level().getGameTime();
            if (ShelterWatch.isOverrun(ctx.mgr(), house, now)) return null;
            Vec3 door = Vec3.atCenterOf(house.getDoorPos());
            double dist = ctx.npc().position().distanceTo(door);
            // Straight-line distance from the NPC to the centre of the door block.
            if (dist > Config.SHELTER_HOME_BLOCKS.get()) return null; // too far from home
            // A monster near the door and closer to it than we are makes home unsafe.
            for (LivingEntity monster : GuardAlertSystem.monstersInTown(ctx.mgr(), ctx.level())) {
                double m = monster.position().distanceTo(door);
                // Example: NPC 10 blocks from the door, monster 8 away: 8 < 16 and 8 < 10, so home
                // is rejected; a monster 12 away would not matter.
                if (m < 16 && m < dist) return null;
            }
            if (ShelterWatch.look(ctx.mgr(), ctx.level(), house).inside() != null) return null;
            return house;
        } catch (RuntimeException | LinkageError never) {
            return null; // any failure falls back to the usual shelter
        }
    }

    /** Is `shelter` the house of your own bed? */
    public static boolean isHome(Activity.Context ctx, Building shelter) {
        if (shelter == null || !Config.on(Config.SHELTER_LIFE_ON) || !Config.on(Config.SHELTER_HOME_FIRST))
            return false;
        try {
            // Identity comparison with the current assigned bed building, so only that same object
            // matches.
            return shelter == ctx.mgr().getAssignedBedBuilding(ctx.model().npcId);
        } catch (RuntimeException | LinkageError never) {
            return false;
        }
    }
}
