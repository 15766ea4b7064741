/*
 * Handles a finished zombie-villager conversion. When the cured Villager stands inside a village,
 * a ZenteTra NPC is created at its position and facing, linked to that village, given a first job
 * or child assignment, spawned and registered. The plain Villager is discarded, and the village
 * told, only after all of that succeeds. Any earlier return leaves the plain Villager in place. A
 * thrown error removes the new NPC from the village and discards it.
 */
package net.zentetra.additions;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.villagers.child.ChildAssignmentHandler;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.registry.VillagerJobManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

/** A zombie villager cured inside a village becomes a ZenteTra villager of that
 *  village instead of a plain Villager. Outside a village, or if that fails, the
 *  plain Villager stays. */
final class CuredVillagers {

    static void onConverted(LivingConversionEvent.Post e) {
        if (!Config.on(Config.CURE_ON)) return;
        if (!(e.getEntity() instanceof ZombieVillager)) return;
        if (!(e.getOutcome() instanceof Villager v)) return;
        if (!(v.level() instanceof ServerLevel level)) return;

        VillageManager mine = VillageManagerRegistry.get(level.getServer())
                .findVillageAt(level, v.blockPosition());
        if (mine == null) return;

        NpcEntity npc = (NpcEntity) ((EntityType) DynamicVillages.NPC.get()).create(level);
        if (npc == null) return;
        npc.moveTo(v.getX(), v.getY(), v.getZ(), v.getYRot(), v.getXRot());
        npc.setYHeadRot(v.getYHeadRot());
        if (v.hasCustomName()) npc.suggestName(v.getCustomName());

        try {
            npc.setVillageLink(new VillagerVillageLink(mine.getVillageId(),
                    level.dimension(), mine.getBellPos()));
            // Babies get the child assignment and adults get a first job starting from NONE. A
            // false result counts as a failed setup.
            boolean jobbed = v.isBaby()
                    ? ChildAssignmentHandler.assignFirstTime(npc)
                    : VillagerJobManager.applyFirstTime(npc, Profession.NONE);
            // The NPC is discarded if setup failed or the level refuses to add it. Registration
            // happens only once the NPC is in the world.
            if (!jobbed || !level.addFreshEntity(npc)) { npc.discard(); return; }
            mine.registerVillager(npc);
        } catch (RuntimeException ex) {
            // Runs whether or not registerVillager was reached, before the NPC is discarded.
            mine.removeVillager(npc.getNpcId());
            npc.discard();
            Log.info("Couldn't turn a cured villager into a ZenteTra villager: " + ex);
            return;
        }
        // A failure to update Standing is only logged and doesn't stop the swap. The double cast
        // reads the event entity back as the ZombieVillager already checked above.
        try { Standing.cured(mine, (ZombieVillager) (Object) e.getEntity()); }
        catch (RuntimeException ex) { Log.info("Standing: " + ex); }
        // The plain Villager is replaced by the new one.
        v.discard();
        Log.info("A cured zombie villager joined " + VillageAudience.name(mine)
                + " at " + npc.blockPosition().toShortString());
        MutableComponent msg = Component.literal("A cured villager has joined "
                + VillageAudience.inName(mine) + ".")
                .withStyle(ChatFormatting.GREEN);
        VillageAudience.routine(level.getServer(), mine, msg);
    }

    private CuredVillagers() {}
}
