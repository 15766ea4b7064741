/*
 * Gives village NPCs a movement-speed bonus while they stand on dirt path, gravel or cobblestone,
 * and offers the same bonuses as step costs for weighing routes. tick runs on every fourth call,
 * reads the block under each live, grounded NPC, maps it to a Tier and a boost, and adds, updates
 * or removes one transient modifier under a fixed id. boost reads the config and falls back to
 * built-in defaults when reading throws.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Villagers walk faster on roads: dirt path, gravel and cobblestone each give a configurable
 * speed bonus to the NPC standing on them.
 */
public final class Roads {

    public enum Tier { NONE, DIRT_PATH, GRAVEL, COBBLESTONE }

    /**
     * One fixed id, so each NPC carries at most one road bonus, replaced rather than stacked.
     */
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("zentetra_additions", "road_speed");
    private static int ticks;

    public static boolean on() { return Config.on(Config.ROADS_ON); }

    public static boolean routesOn() { return on() && Config.on(Config.ROAD_ROUTES); }

    public static Tier tier(Block b) {
        if (b == Blocks.DIRT_PATH) return Tier.DIRT_PATH;
        if (b == Blocks.GRAVEL) return Tier.GRAVEL;
        if (b == Blocks.COBBLESTONE) return Tier.COBBLESTONE;
        return Tier.NONE;
    }

    /** Speed bonus a tier adds under foot, from the config file. */
    public static double boost(Tier t) {
        try {
            return switch (t) {
                case NONE -> 0.0;
                // A get that throws IllegalStateException sends all tiers to the defaults below.
                case DIRT_PATH -> Config.ROAD_DIRT.get();
                case GRAVEL -> Config.ROAD_GRAVEL.get();
                case COBBLESTONE -> Config.ROAD_COBBLE.get();
            };
        } catch (IllegalStateException notYetLoaded) {
            // Defaults while the config is not loaded.
            return switch (t) {
                case NONE -> 0.0;
                case DIRT_PATH -> 0.10;
                case GRAVEL -> 0.15;
                case COBBLESTONE -> 0.20;
            };
        }
    }

    /** Relative time per step on this block: 1.0 on plain ground, less on roads. Used to weigh routes. */
    public static double stepTime(Block b) {
        double boost = boost(tier(b));
        // Example: cobblestone at 0.20 gives 1 / 1.2 ≈ 0.833; a zero or negative boost counts as
        // plain ground.
        return boost <= 0 ? 1.0 : 1.0 / (1.0 + boost);
    }

    /** The smallest step time any road tier gives. */
    public static double fastestStepTime() {
        double best = Math.max(boost(Tier.DIRT_PATH), Math.max(boost(Tier.GRAVEL), boost(Tier.COBBLESTONE)));
        // With the defaults this is 1 / 1.2; negative boosts are clamped to 0 so the result never
        // exceeds 1.0.
        return 1.0 / (1.0 + Math.max(0, best));
    }

    // Boosts closer than this count as the same, so the modifier is not re-applied every 4 ticks.
    private static final double EPSILON = 1.0E-6;

    static void tick(MinecraftServer server) {
        // ticks is shared by all villages, so every NPC is updated on the same call.
        if (++ticks % 4 != 0) return;
        boolean on = on();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            for (VillagerModel model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                if (npc == null || !npc.isAlive()) continue;
                AttributeInstance speed = npc.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed == null) continue;

                // Airborne NPCs get no road.
                double boost = on && npc.onGround()
                        ? boost(tier(npc.level().getBlockState(npc.getOnPos()).getBlock())) : 0.0;
                // The existing modifier decides between removing, keeping and updating.
                AttributeModifier have = speed.getModifier(SPEED_ID);
                // Feature off, airborne or off-road removes the bonus, so stepping off a road
                // undoes it within four calls.
                if (boost <= 0) {
                    if (have != null) speed.removeModifier(SPEED_ID);
                    continue;
                }
                // An unchanged boost skips the update.
                if (have != null && Math.abs(have.amount() - boost) < EPSILON) continue;
                // ADD_MULTIPLIED_BASE adds boost times the base speed, e.g. 0.10 on a base of 0.5
                // adds 0.05; a transient modifier is not saved with the entity.
                speed.addOrUpdateTransientModifier(new AttributeModifier(
                        SPEED_ID, boost, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }

    private Roads() {}
}
