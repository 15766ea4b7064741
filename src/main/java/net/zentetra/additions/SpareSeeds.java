/*
 * Every 100 server ticks, while the spare-seed setting is on, each living farmer in every loaded
 * village may compost at most one full stack of a compostable seed, but only when the village's
 * counted stock of that seed is above the kept amount. The bone meal made is passed through
 * VillageItemOwnership.produce for the village and goes into the farmer's inventory, or to
 * VillageStock.putOrDrop when it does not fit. A sound, particles and a log line mark each
 * composting. An error for one farmer is logged, and the loop goes on to the next.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.farmer.FarmerCompost;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ComposterBlock;
import net.neoforged.neoforge.common.Tags;

/**
 * Spare seeds: when a farmer carries a full stack of a seed and the village already holds more than the
 * configured number of stacks of that seed, he composts that stack into bone meal.
 */
final class SpareSeeds {

    /**
     * Shared by all villages; tick resets it to zero on reaching 100. While the setting is off it
     * does not advance, because the || stops before the increment.
     */
    private static int ticks;

    private SpareSeeds() {
    }

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.SPARE_SEEDS_ON) || ++ticks < 100) return;
        ticks = 0;
        // The kept amount in items, always 64 per configured stack whatever the seed's own stack
        // size: a setting of 3 gives 192, so a village holding 193 of a seed qualifies.
        int keep = Config.SPARE_SEEDS_KEEP.get() * 64;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            // Villages whose level is not a ServerLevel, or that VillageStock.loaded rejects, are
            // skipped for this run.
            if (!(mgr.getLevel() instanceof ServerLevel level) || !VillageStock.loaded(level, mgr)) continue;
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity npc = m.puppet();
                if (npc == null || !npc.isAlive() || npc.getProfession() != Profession.FARMER) continue;
                try {
                    // Errors are caught per farmer, so one failing farmer does not stop the rest
                    // of this or other villages.
                    compostFrom(level, mgr, npc, keep);
                } catch (RuntimeException | LinkageError e) {
                    Log.info("Spare seeds: " + e);
                }
            }
        }
    }

    /** True when an item is a non-food seed that the farmers may compost. */
    static boolean isSeed(Item item) {
        // A throwaway stack is built only to test the item's components and tags; a seed that also
        // carries a FOOD component is never composted.
        ItemStack s = new ItemStack(item);
        if (s.has(DataComponents.FOOD)) return false;
        if (!s.is(Tags.Items.SEEDS) && !s.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)) return false;
        return FarmerCompost.mayCompost(item);                        // the farmer's compost rules must allow it too
    }

    /**
     * Composts ONE full stack of seed the farmer carries if the village already holds more than
     * {@code keep} of that seed.
     */
    private static void compostFrom(ServerLevel level, VillageManager mgr, NpcEntity npc, int keep) {
        InventoryManager inv = npc.getInventory();
        // Only inventory slots 0 to 26 are looked at.
        for (int slot = 0; slot < 27; slot++) {
            ItemStack st = inv.getSlot(slot);
            // Only a full stack counts, where the count equals the stack's maximum size; a part
            // stack of 63 is left alone.
            if (st.isEmpty() || st.getCount() < st.getMaxStackSize() || !isSeed(st.getItem())) continue;
            Item seed = st.getItem();
            if (VillageStock.count(level, mgr, i -> i == seed, true) <= keep) continue;
            int n = st.getCount();
            float chance = ComposterBlock.getValue(new ItemStack(seed));
            // Example: 64 seeds with a compost chance of 0.3 give 64 × 0.3 / 7 ≈ 2.74, rounded to
            // 3 bone meal; a chance of 0 still yields 1 through the max.
            int meal = Math.max(1, Math.round(n * chance / 7f));      // about one bone meal per seven compost levels
            // The whole stack is removed before the bone meal is added, so addItem can reuse the
            // emptied slot.
            st.shrink(n);
            ItemStack bone = VillageItemOwnership.produce(new ItemStack(Items.BONE_MEAL, meal), mgr);
            if (!inv.addItem(bone)) VillageStock.putOrDrop(level, mgr, bone, npc);
            level.playSound(null, npc.blockPosition(), SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.NEUTRAL, 1f, 1f);
            level.sendParticles(ParticleTypes.COMPOSTER, npc.getX(), npc.getY() + 1.0, npc.getZ(), 10, 0.3, 0.3, 0.3, 0.0);
            FixLog.once("Farmers compost spare seeds when Storage has plenty");
            Log.info("Spare seeds: " + npc.getName().getString() + " composted " + n + " " + seed.getDescription().getString()
                    + " into " + meal + " bone meal (" + VillageAudience.name(mgr) + " has more than " + keep + ")");
            // Leaving after the first composted stack caps each farmer at one stack per 100-tick
            // run.
            return;   // one stack per farmer per run
        }
    }
}
