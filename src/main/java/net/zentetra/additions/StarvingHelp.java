/*
 * Gets food to a starving villager in two tries. First it looks for the closest well-fed neighbour
 * with spare food and moves up to three edible items across, filling food first. If that moves
 * nothing, it takes up to two rotten flesh from Storage, but only when Storage holds no other
 * food. Each success logs a line to the diary of each villager involved and reports itself once
 * through FixLog.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.VillagerDiary;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Check: a starving villager gets food a nearby well-fed villager carries, and as a last
 * resort takes rotten flesh from Storage.
 */
final class StarvingHelp {

    /** True when it handled a hungry villager (shared or took flesh). */
    static boolean help(VillageManager mgr, NpcEntity hungry) {
        // Sharing is tried first, so flesh is taken only when no neighbour could hand anything
        // over.
        try {
            if (share(mgr, hungry)) return true;
            return rottenFlesh(mgr, hungry);
        } catch (RuntimeException | LinkageError e) {
            // Any runtime or linkage error counts as not handled.
            return false;
        }
    }

    /**
     * Edible means a non-empty stack with a food component, excluding the three harmful items.
     * This same test drives counting, giving and the Storage check.
     */
    private static boolean food(ItemStack s) {
        return !s.isEmpty() && s.has(DataComponents.FOOD)
                && !s.is(Items.ROTTEN_FLESH) && !s.is(Items.SPIDER_EYE) && !s.is(Items.POISONOUS_POTATO);
    }

    private static int foodCount(NpcEntity npc) {
        int n = 0;
        // Counts items, not stacks: one stack of six qualifies a giver.
        for (ItemStack s : npc.getInventory().getSlots()) if (s != null && food(s)) n += s.getCount();
        return n;
    }

    /**
     * The closest well-fed villager within 12 blocks carrying at least six food items gives
     * some away (at most three).
     */
    private static boolean share(VillageManager mgr, NpcEntity hungry) {
        NpcEntity giver = null;
        // Starts at 144, so only villagers strictly nearer than 12 blocks can win.
        double best = 12.0 * 12.0;
        for (VillagerModel model : mgr.getVillagers()) {
            NpcEntity n = model.puppet();
            VillagerBrain brain = model.brain();
            if (n == null || n == hungry || !n.isAlive() || n.isBaby() || brain == null
                    || n.level() != hungry.level()) continue;
            // Givers need a hunger need of at least 50 and six or more food items.
            if (brain.needs().hunger < 50f || foodCount(n) < 6) continue;
            double d = n.distanceToSqr(hungry);
            if (d < best) {
                best = d;
                giver = n;
            }
        }
        if (giver == null) return false;
        int given = 0;
        String what = null;
        InventoryManager from = giver.getInventory();
        // Two passes: first the filling food (nutrition >= 5), then anything edible.
        for (int pass = 0; pass < 2 && given < 3; pass++)
            for (int i = 0; i < from.getSlots().length && given < 3; i++) {
                ItemStack s = from.getSlot(i);
                if (s == null || !food(s)) continue;
                FoodProperties fp = s.get(DataComponents.FOOD);
                boolean good = fp != null && fp.nutrition() >= 5;
                // Pass 0 takes only nutrition of 5 or more, and pass 1 only the rest. With a stack
                // of 2 at nutrition 6 and 5 apples at 4, the giver hands over 2 and then 1.
                if ((pass == 0) != good) continue;
                int n = Math.min(3 - given, s.getCount());
                ItemStack hand = s.copyWithCount(n);
                // The giver's slot changes only if the hungry villager accepted the items;
                // otherwise the loop moves on.
                if (hungry.getInventory().addItem(hand)) {
                    ItemStack rest = s.copy();
                    rest.shrink(n);
                    from.setSlot(i, rest.isEmpty() ? ItemStack.EMPTY : rest);
                    given += n;
                    // Holds the last stack's name, so a mixed gift is logged under one item name.
                    what = s.getHoverName().getString();
                }
            }
        // Nothing accepted, for example a full inventory: help then falls through to rottenFlesh.
        if (given == 0) return false;
        String hName = hungry.getName().getString(), gName = giver.getName().getString();
        diary(hungry, "FOOD starving with nothing to eat: " + gName + " shared " + given + " " + what);
        diary(giver, "FOOD shared " + given + " " + what + " with " + hName + ", who was starving");
        FixLog.once("Villagers share food with a starving neighbour");
        return true;
    }

    /**
     * The village is out of everything: the hungry villager takes up to two rotten flesh from
     * Storage. Only when the Storage has no other food at all, so nobody eats flesh over an
     * apple.
     */
    private static boolean rottenFlesh(VillageManager mgr, NpcEntity hungry) {
        if (!(hungry.level() instanceof ServerLevel level)) return false;
        // Any other food left in Storage blocks flesh, and help returns false.
        if (VillageStock.count(level, mgr, (Predicate<Item>) i -> food(new ItemStack(i))) > 0) return false;
        ItemStack got = VillageStock.take(level, mgr, (Predicate<Item>) i -> i == Items.ROTTEN_FLESH, 2);
        if (got.isEmpty()) return false;
        // A rejected stack goes back to Storage or is dropped, and the villager counts as
        // unhelped.
        if (!hungry.getInventory().addItem(got)) {
            VillageStock.putOrDrop(level, mgr, got, hungry);
            return false;
        }
        diary(hungry, "FOOD starving with nothing else to eat: took " + got.getCount() + " Rotten Flesh from Storage");
        FixLog.once("Starving villagers eat rotten flesh as a last resort");
        return true;
    }

    /**
     * Resolves the brain through the village link and registry and adds a timestamp on a server
     * level. It stays silent when any link is missing or throws.
     */
    private static void diary(NpcEntity npc, String line) {
        try {
            VillagerVillageLink link = npc.getVillageLink();
            VillageManager mgr = link == null ? null
                    : VillageManagerRegistry.get(npc.getServer()).get(link.villageId());
            VillagerModel m = mgr == null ? null : mgr.getModel(npc.getNpcId());
            String ts = npc.level() instanceof ServerLevel sl
                    ? VillagerDiary.ts(sl) + " " : "";
            if (m != null && m.brain() != null) m.brain().diary().log(ts + line);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private StarvingHelp() {}
}
