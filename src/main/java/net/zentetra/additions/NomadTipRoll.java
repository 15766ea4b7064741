/*
 * Rolls a nomad's tip. Cooked or raw is picked by a configured percentage, and if that kind
 * resolves to no items the other kind is used instead. One item is picked evenly from the list,
 * with a stack size in the configured range, capped at the item's stack size. The item lists are
 * built again from config plus the NomadTips API on every roll, and one shared RandomSource drives
 * every draw.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.additions.api.NomadTips;

/**
 * The tip a nomad leaves: a coin-flip between the cooked and the raw list,
 * one item from it, and the size of the stack.
 */
public final class NomadTipRoll {

    private static final RandomSource RANDOM = RandomSource.create();

    private NomadTipRoll() {}

    /**
     * What the nomad leaves this visit, or null when this is switched off, no
     * id in either list resolves to an item, or anything fails.
     */
    public static ItemStack roll(VillageManager village) {
        try {
            if (!Config.on(Config.NOMAD_TIPS_ON)) return null;

            // nextInt(100) gives 0 to 99, so a chance of 30 picks cooked about 30 times in 100. A
            // chance of 0 never picks cooked, and 100 or more always does.
            boolean cooked = RANDOM.nextInt(100) < Config.NOMAD_TIPS_COOKED_CHANCE.get();
            List<Item> pool = items(cooked);
            if (pool.isEmpty()) { // nothing of this kind resolved: ask the other
                cooked = !cooked;
                pool = items(cooked);
            }
            if (pool.isEmpty()) return null;

            int min = cooked ? Config.NOMAD_TIPS_COOKED_MIN.get() : Config.NOMAD_TIPS_RAW_MIN.get();
            int max = cooked ? Config.NOMAD_TIPS_COOKED_MAX.get() : Config.NOMAD_TIPS_RAW_MAX.get();
            if (max < min) max = min; // a config mistake gives a fixed stack, it does not crash the roll
            Item item = pool.get(RANDOM.nextInt(pool.size()));
            // Example: min 2 and max 5 draw 2 plus 0 to 3. A result of 80 for an item that stacks
            // to 64 is cut to 64.
            int count = Math.min(min + RANDOM.nextInt(max - min + 1), item.getDefaultMaxStackSize());

            ItemStack tip = new ItemStack(item, count);
            Log.info("[Tavern] A nomad left " + count + " "
                    + BuiltInRegistries.ITEM.getKey(item) + " at " + name(village));
            return tip;
        } catch (RuntimeException | LinkageError e) {
            return null; // a broken tip gives no tip
        }
    }

    /** The configured ids plus those added through NomadTips, resolved to items, duplicates gone. */
    private static List<Item> items(boolean cooked) {
        // Copied into a new list, so adding the API ids never changes the config's own collection.
        List<String> ids = new ArrayList<>(cooked
                ? (Collection<String>) Config.NOMAD_TIPS_COOKED.get() : (Collection<String>) Config.NOMAD_TIPS_RAW.get());
        ids.addAll(cooked ? NomadTips.cooked() : NomadTips.raw());

        List<Item> out = new ArrayList<>();
        for (String id : ids) {
            ResourceLocation key = ResourceLocation.tryParse(id.trim());
            if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) continue; // a typo costs one item
            Item item = BuiltInRegistries.ITEM.get(key);
            // Air is skipped too. An id that appears in both config and the API keeps only its
            // first place, so every item has the same chance.
            if (item != Items.AIR && !out.contains(item)) out.add(item);
        }
        return out;
    }

    /** The village's name for the log line. */
    private static String name(VillageManager village) {
        try {
            return VillageAudience.name(village);
        } catch (RuntimeException | LinkageError e) {
            return "a village"; // a naming problem must not cost the tip
        }
    }
}
