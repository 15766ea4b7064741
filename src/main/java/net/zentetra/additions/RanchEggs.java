/*
 * Every 15 seconds, checks each village that has a Rancher and each valid ranch in it whose centre
 * chunk is loaded. It first rolls feather sheds for the ranch's adult chickens. Then it moves the
 * egg and feather item entities lying in and around the ranch into village Storage through
 * VillageStock.put, leaving any part that doesn't fit on the ground.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.core.Profession;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/** While a village has a Rancher, each valid ranch sends the eggs and
 *  feathers lying in and around it into Storage, and its adult
 *  chickens now and then shed feathers straight into Storage. */
final class RanchEggs {

    /** Seconds between passes. */
    private static final int EVERY = 15;
    /**
     * One server tick counter shared by every village, so all ranches are handled in the same
     * pass.
     */
    private static int ticks;

    static void tick(MinecraftServer server) {
        // 15 seconds is 300 ticks. While the feature is off, the counter does not advance.
        if (!Config.on(Config.RANCH_EGGS_ON) || ++ticks < EVERY * 20) return;
        ticks = 0;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null || !hasRancher(mgr)) continue;
            for (Building b : mgr.getBuildings()) {
                if (!(b instanceof RanchBuilding) || !b.isValid()) continue;
                AABB box = b.roomBox();
                // Ranches whose centre chunk isn't loaded are skipped for this pass.
                if (box == null || !level.hasChunkAt(BlockPos.containing(box.getCenter()))) continue;
                // Shed feathers first, then collect the eggs and
                // feathers lying around the ranch.
                shed(level, mgr, box);
                // The box grows 1 block sideways and 2 vertically. An age above 200 ticks (10
                // seconds) leaves fresh drops alone for a while.
                for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class,
                        box.inflate(1, 2, 1), e -> e.isAlive() && e.getAge() > 200
                                // A player's drops are theirs to pick
                                // up, never moved into Storage.
                                && !PlayerDrops.isPlayers(e)
                                && (e.getItem().is(Items.EGG) || e.getItem().is(Items.FEATHER)))) {
                    // Whatever Storage can't take is set back on the entity instead of being
                    // discarded.
                    ItemStack left = VillageStock.put(level, mgr, it.getItem().copy());
                    if (left.isEmpty()) it.discard(); else it.setItem(left);
                }
            }
        }
    }

    /** Each adult chicken in the ranch sheds a feather into Storage
     *  with a chance per pass, so about one per chicken every
     *  configured number of minutes. */
    private static void shed(ServerLevel level, VillageManager mgr, AABB box) {
        if (!Config.on(Config.RANCH_FEATHERS_ON)
                || Config.RANCH_FEATHER_MINUTES.get() <= 0) return;
        // Storage already holds enough feathers: no shed.
        if (VillageStock.count(level, mgr, Items.FEATHER) >= Config.RANCH_FEATHER_CAP.get()) return;
        // For example, 5 minutes gives 15/300 = 0.05 per pass. With 20 passes in 5 minutes, that
        // is about one feather per chicken. The cap is checked only before rolling, so one pass
        // can push Storage past it.
        double chance = EVERY / (Config.RANCH_FEATHER_MINUTES.get() * 60.0);
        int shed = 0;
        for (Chicken c : level.getEntitiesOfClass(Chicken.class, box,
                ch -> ch.isAlive() && !ch.isBaby())) {
            if (level.random.nextDouble() < chance) shed++;
        }
        if (shed == 0) return;
        // Feathers that don't fit are not placed anywhere.
        ItemStack left = VillageStock.put(level, mgr, new ItemStack(Items.FEATHER, shed));
        // Only logged when at least one feather landed in Storage.
        if (left.getCount() < shed) FixLog.once("Ranch chickens shed feathers into Storage");
    }

    private static boolean hasRancher(VillageManager mgr) {
        for (VillagerModel m : mgr.getVillagers()) {
            // Returns on the first Rancher found.
            if (VillageAudience.job(m) == Profession.RANCHER) return true;
        }
        return false;
    }

    private RanchEggs() {}
}
