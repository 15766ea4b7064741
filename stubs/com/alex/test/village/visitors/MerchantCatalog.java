// Stand-in for the host villages mod: MerchantCatalog, what the visiting merchant buys from a
// village: goods of the jobs its villagers hold (plain: a goods list per job, priced from the market).
package com.alex.test.village.visitors;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.economy.MarketPrices;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.core.Profession;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MerchantCatalog {
    /** Lines the merchant offers per job present in the village. */
    public static final int PER_JOB = 2;

    private MerchantCatalog() {}

    private static List<Item> goods() {
        return List.of(Items.WHEAT, Items.BREAD, Items.BAKED_POTATO, Items.PORKCHOP, Items.LEATHER, Items.EGG,
                Items.FEATHER, Items.COBBLESTONE, Items.COAL, Items.RAW_IRON, Items.IRON_INGOT, Items.GOLD_INGOT,
                Items.CHARCOAL, Items.STICK, Items.ARROW);
    }

    /** The goods a job's work gives the village. */
    public static List<Item> candidates(Profession job) {
        List<Item> out = new ArrayList<>();
        for (Item item : goods()) if (StockReserves.producerOf(item) == job) out.add(item);
        return out;
    }

    /** The merchant's offers for a village: a few goods of each job its villagers hold. */
    public static List<MerchantOffer> create(ServerLevel level, VillageManager village) {
        Set<Profession> jobs = EnumSet.noneOf(Profession.class);
        for (VillagerModel m : village.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc != null && npc.getProfession() != null) jobs.add(npc.getProfession());
        }
        List<MerchantOffer> offers = new ArrayList<>();
        Set<Item> used = new HashSet<>();
        for (Profession job : jobs) {
            List<Item> choices = new ArrayList<>(candidates(job));
            for (int i = 0; i < PER_JOB; i++) {
                Item item = choose(choices, used, job);
                if (item == null) break;
                int lot = MerchantPricing.lotSize(item);
                int stack = Math.max(1, new ItemStack(item).getMaxStackSize());
                int price = Math.max(1, MarketPrices.basePrice(item) * lot / stack);
                offers.add(new MerchantOffer(item, lot, price));
            }
        }
        return offers;
    }

    /** The first of the choices not offered yet; null when all are. */
    public static Item choose(List<Item> choices, Set<Item> used, Profession profession) {
        for (Item item : choices) {
            if (used.add(item)) return item;
        }
        return null;
    }

    /** Raw ore the merchant will not take unsmelted. */
    public static boolean isUnprocessedOre(ItemStack stack) {
        return stack.is(Items.RAW_IRON) || stack.is(Items.IRON_ORE) || stack.is(Items.DEEPSLATE_IRON_ORE);
    }
}
