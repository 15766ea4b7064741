/*
 * Once a minute, every village with a skilled adult blacksmith turns stocked ancient debris and
 * coal or charcoal into netherite scrap, then turns scrap and gold into netherite ingots. The
 * ingots are then booked against open blacksmith orders. tick sets the pace and runs each village
 * inside its own try. village finds the smith, runs both recipes through VillageStock, and only
 * after a recipe succeeds calls work, diary and, for ingots, ordered. orderInfo gives
 * BlacksmithActivity the same ingot cost and skill threshold that village uses.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Blacksmiths turn the village's stock into netherite.
 *
 * Two recipes:
 *
 *   ancient debris + one coal or charcoal  ->  netherite scrap
 *   4 netherite scrap + 4 gold ingots  ->  a netherite ingot
 *
 * Each is judged on its own, so a village with debris but no gold still
 * smelts, and one with scrap and gold but no debris still makes ingots.
 */
public final class NetheriteSmithing {

    private NetheriteSmithing() {}

    /**
     * Counts calls to tick; every 1200th call does the work, which is one minute at 20 ticks a
     * second.
     */
    private static int ticks;

    public static boolean on() {
        // Any failure while reading the switch gives off instead of an exception.
        try { return Config.on(Config.NETHERITE_ON); } catch (RuntimeException | LinkageError e) { return false; }
    }

    /** The highest blacksmith skill level this NPC has. */
    private static int smithLevel(NpcEntity npc) {
        // Starts at 0, so an NPC with no blacksmith skill entry gets 0 and never reaches the
        // threshold of 75.
        int best = 0;
        for (ProfessionSkill s : npc.getProfessionSkills()) {
            if (s.profession() == Profession.BLACKSMITH) best = Math.max(best, s.level());
        }
        return best;
    }

    /** Runs every village once a minute; a failure in one village does not end the server's tick. */
    static void tick(MinecraftServer server) {
        // The counter goes up before the config check, so turning the feature off does not stop
        // the minute count.
        if (++ticks % 1200 != 0 || !Config.on(Config.NETHERITE_ON)) return; // a minute apart
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            try { village(mgr); } catch (RuntimeException | LinkageError e) {
                // a broken village must not stop the others
            }
        }
    }

    private static void village(VillageManager mgr) {
        // Stock, sounds and diary timestamps need a server level, so managers without one are
        // skipped.
        if (!(mgr.getLevel() instanceof ServerLevel level)) return;
        // The work is done by the first adult blacksmith skilled enough for it.
        int need = 75;
        NpcEntity smith = null;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.isBaby()) continue;
            // The first match in the village's villager order wins, not the most skilled smith.
            if (n.getProfession() == Profession.BLACKSMITH && smithLevel(n) >= need) { smith = n; break; }
        }
        // With no qualified smith, neither recipe runs this minute.
        if (smith == null) return;
        // Everything below reads and changes the village stock, so nothing runs until VillageStock
        // reports it loaded.
        if (!VillageStock.loaded(level, mgr)) return;

        /* Smelt up to eight debris, but only when there is a fuel to go with it. */
        int debris = VillageStock.count(level, mgr, i -> i == Items.ANCIENT_DEBRIS);
        // Fuel is only checked for being there: one coal or charcoal covers a whole batch of up to
        // eight debris.
        if (debris > 0 && VillageStock.count(level, mgr, i -> i == Items.COAL || i == Items.CHARCOAL) > 0) {
            // Example: with 11 debris in stock, 8 are taken now and 3 wait for the next minute.
            // The scrap made equals the count actually taken, not the count asked for.
            ItemStack got = VillageStock.take(level, mgr, i -> i == Items.ANCIENT_DEBRIS, Math.min(8, debris));
            if (!got.isEmpty()) {
                // Fuel is taken only after debris came back, so an empty take costs no coal.
                VillageStock.take(level, mgr, i -> i == Items.COAL || i == Items.CHARCOAL, 1);
                // The new scrap goes through VillageItemOwnership.produce before it is put into
                // stock or dropped, and the smith is passed along with it.
                VillageStock.putOrDrop(level, mgr,
                        VillageItemOwnership.produce(new ItemStack(Items.NETHERITE_SCRAP, got.getCount()), mgr), smith);
                work(level, smith);
                diary(mgr, smith, "smelted " + got.getCount() + " ancient debris into netherite scrap");
                FixLog.once("Blacksmiths smelt ancient debris into netherite scrap and make netherite ingots");
            }
        }

        /* Ingots, one at a time, up to sixteen; a short take is put back. */
        int made = 0;
        // Both counts are read again on every pass, so scrap made by the smelt step in this same
        // minute can already be used. Example: 9 scrap and 13 gold make two ingots and leave 1
        // scrap and 5 gold.
        while (made < 16
                && VillageStock.count(level, mgr, i -> i == Items.NETHERITE_SCRAP) >= 4
                && VillageStock.count(level, mgr, i -> i == Items.GOLD_INGOT) >= 4) {
            ItemStack scrap = VillageStock.take(level, mgr, i -> i == Items.NETHERITE_SCRAP, 4);
            ItemStack gold = VillageStock.take(level, mgr, i -> i == Items.GOLD_INGOT, 4);
            // A take can return less than the count promised. Both partial stacks are then put
            // back or dropped and the loop stops.
            if (scrap.getCount() < 4 || gold.getCount() < 4) {
                VillageStock.putOrDrop(level, mgr, scrap, smith);
                VillageStock.putOrDrop(level, mgr, gold, smith);
                break;
            }
            VillageStock.putOrDrop(level, mgr,
                    VillageItemOwnership.produce(new ItemStack(Items.NETHERITE_INGOT), mgr), smith);
            made++;
        }
        // When nothing was made, there is no sound, diary entry or ledger update for ingots. The
        // smelt step has already done its own sound and diary.
        if (made == 0) return;
        work(level, smith);
        diary(mgr, smith, "made " + made + " netherite ingot" + (made == 1 ? "" : "s") + " from netherite scrap and gold ingots");
        // The made ingots count against the open orders in the ledger.
        ordered(level, mgr, made);
    }

    /** Books made ingots against the blacksmiths' open netherite ingot wants. */
    private static void ordered(ServerLevel level, VillageManager mgr, int made) {
        try {
            // Wants are looked up under the first living blacksmith, of any age or skill. That can
            // be a different NPC from the smith who did the work.
            NpcEntity first = null;
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity n = m.puppet();
                if (n == null || !n.isAlive()) continue;
                if (n.getProfession() == Profession.BLACKSMITH) { first = n; break; }
            }
            if (first == null) return;
            StockReserves book = StockReserves.get(level.getServer());
            // Each matching want takes up to its units. Example: 3 ingots against wants of 2 and 5
            // book 2, then 1. Ingots beyond all wants are not booked.
            for (StockReserves.Want w : book.wants(mgr, level, Profession.BLACKSMITH, first.getUUID())) {
                if (made <= 0) break;
                if (w.item() != Items.NETHERITE_INGOT || w.units() <= 0) continue;
                int n = Math.min(made, w.units());
                // The row is recorded as made first, then the same count as delivered.
                book.onMade(mgr.getVillageId(), w.row(), first.getUUID(), Items.NETHERITE_INGOT, n);
                book.onDelivered(mgr, level, Items.NETHERITE_INGOT, n);
                made -= n;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Bookkeeping must never take the work down.
        }
    }

    /** One netherite ingot for 4 scrap and 4 gold ingots, at skill 75. */
    public static BlacksmithActivity.OrderInfo orderInfo() {
        // A LinkedHashMap keeps scrap listed before gold, in the order the costs are put in.
        Map<Item, Integer> cost = new LinkedHashMap<>();
        cost.put(Items.NETHERITE_SCRAP, 4);
        cost.put(Items.GOLD_INGOT, 4);
        // One ingot at skill 75, the same value as need in village, so orders and the minute job
        // ask for the same skill.
        return new BlacksmithActivity.OrderInfo(1, cost, 75, false);
    }

    /** Anvil sound and an arm swing, so the work can be seen. */
    private static void work(ServerLevel level, NpcEntity smith) {
        // With a null player the sound goes to everyone nearby, at half volume and normal pitch.
        level.playSound(null, smith.blockPosition(), SoundEvents.ANVIL_USE,
                SoundSource.NEUTRAL, 0.5f, 1.0f);
        smith.swing(InteractionHand.MAIN_HAND);
    }

    private static void diary(VillageManager mgr, NpcEntity npc, String what) {
        try {
            // The diary belongs to the villager model found by NPC id. With no model, no server
            // level, or any failure, the entry is quietly dropped.
            var m = mgr.getModel(npc.getNpcId());
            if (m != null && npc.level() instanceof ServerLevel sl) {
                m.brain().diary().log(VillagerDiary.ts(sl) + " " + what);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
