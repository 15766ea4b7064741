/*
 * Sells lots of supplies from visiting traders, paid in emeralds bound to a village, with the
 * goods going into that village's Storage; a player who buys for no village pays plain emeralds
 * and gets the goods. Catalogue lines from the config and from SupplyLots are parsed into Lot
 * records, and each trader gets a Stock of chosen lots, kept in memory by trader UUID and pruned
 * by tick. Sales arrive three ways: the merchant screen (onInteract, open, Shop, ShopMenu,
 * notifyTrade), the menu Buy page (menuView, menuBuy, deliver or personalBuy), and Tradesman trips
 * (tradesmanWants, tradesmanTick, plan, trip). Every sale raises the lot's used count and adds XP,
 * and levels unlock lots and discounts. A saved set of village ids, toggled by the command, is the
 * village-wide switch for Tradesman buying.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.town.MayorShop;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.economy.MarketPrices;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.tradesman.settings.TradesmanSettingsSchema;
import com.alex.test.village.visitors.MerchantTransactions;
import com.alex.test.village.visitors.TravelerNight;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.zentetra.additions.api.SupplyLots;

/** Visiting traders sell lots of supplies for a village's own emeralds; what is bought goes
 *  into the village's Storage. More lots unlock as the trader levels up with its customers. */
public final class SupplyTrade {

    /** The catalogue, one lot per line: {@code [level] <item> <count>}, optional then
     *  {@code <price> <uses>}. When omitted, the price comes from the market value and the
     *  uses from the config. */
    static final List<String> DEFAULT_LOTS = List.of(
            // Level 1 Novice: staples and farm supplies
            "1 minecraft:wheat 32",
            "1 minecraft:potato 32",
            "1 minecraft:carrot 32",
            "1 minecraft:beetroot 32",
            "1 minecraft:wheat_seeds 32",
            "1 minecraft:beetroot_seeds 16",
            "1 minecraft:pumpkin_seeds 8",
            "1 minecraft:melon_seeds 8",
            "1 minecraft:sugar_cane 16",
            "1 minecraft:bone_meal 32",
            "1 minecraft:bread 16",
            "1 minecraft:apple 16",
            "1 minecraft:egg 16",
            "1 minecraft:sweet_berries 32",
            "1 minecraft:cocoa_beans 16",

            // Level 2 Apprentice: more food, farm blocks, basic materials
            "2 minecraft:beef 16",
            "2 minecraft:porkchop 16",
            "2 minecraft:chicken 16",
            "2 minecraft:mutton 16",
            "2 minecraft:cod 16",
            "2 minecraft:salmon 16",
            "2 minecraft:rabbit 8",
            "2 minecraft:sugar 32",
            "2 minecraft:bowl 16",
            "2 minecraft:pumpkin 8",
            "2 minecraft:melon_slice 32",
            "2 minecraft:hay_block 8",
            "2 minecraft:brown_mushroom 8",
            "2 minecraft:red_mushroom 8",

            // Level 3 Journeyman: everyday crafting materials and fuel
            "3 minecraft:coal 32",
            "3 minecraft:charcoal 32",
            "3 minecraft:oak_log 32",
            "3 minecraft:stick 64",
            "3 minecraft:torch 32",
            "3 minecraft:leather 8",
            "3 minecraft:string 16",
            "3 minecraft:feather 16",
            "3 minecraft:flint 16",
            "3 minecraft:paper 24",
            "3 minecraft:book 4",
            "3 minecraft:cobblestone 64",
            "3 minecraft:slime_ball 4",
            "3 minecraft:bone 16",

            // Level 4 Expert: smelted materials, redstone, ammunition
            "4 minecraft:iron_ingot 8 16 1",
            "4 minecraft:gold_ingot 4 16 1",
            "4 minecraft:copper_ingot 16 12 1",
            "4 minecraft:lapis_lazuli 8 16 1",
            "4 minecraft:redstone 8 16 1",
            "4 minecraft:amethyst_shard 4 12 1",
            "4 minecraft:arrow 16 8 1",
            "4 minecraft:bucket 2 12 1",

            // Level 5 Master: rare materials and golden food
            "5 minecraft:diamond 2 32 1",
            "5 minecraft:iron_ingot 16 32 1",
            "5 minecraft:lapis_lazuli 16 28 1",
            "5 minecraft:golden_carrot 4 16 1",
            "5 minecraft:golden_apple 1 24 1");

    // What this setting used to default to, so we can tell an untouched config from one the
    // admin has edited (and must leave alone).
    private static final List<String> SECOND_DEFAULT = List.of(
            "1 minecraft:wheat 32",
            "1 minecraft:potato 32",
            "1 minecraft:carrot 32",
            "1 minecraft:beetroot 32",
            "1 minecraft:wheat_seeds 32",
            "1 minecraft:beetroot_seeds 16",
            "1 minecraft:pumpkin_seeds 8",
            "1 minecraft:melon_seeds 8",
            "1 minecraft:sugar_cane 16",
            "1 minecraft:bone_meal 32",
            "1 minecraft:bread 16",
            "1 minecraft:apple 16",
            "1 minecraft:egg 16",
            "1 minecraft:sweet_berries 32",
            "1 minecraft:cocoa_beans 16",
            "2 minecraft:beef 16",
            "2 minecraft:porkchop 16",
            "2 minecraft:chicken 16",
            "2 minecraft:mutton 16",
            "2 minecraft:cod 16",
            "2 minecraft:salmon 16",
            "2 minecraft:rabbit 8",
            "2 minecraft:sugar 32",
            "2 minecraft:bowl 16",
            "2 minecraft:pumpkin 8",
            "2 minecraft:melon_slice 32",
            "2 minecraft:hay_block 8",
            "2 minecraft:brown_mushroom 8",
            "2 minecraft:red_mushroom 8",
            "3 minecraft:coal 32",
            "3 minecraft:charcoal 32",
            "3 minecraft:oak_log 32",
            "3 minecraft:stick 64",
            "3 minecraft:torch 32",
            "3 minecraft:leather 8",
            "3 minecraft:string 16",
            "3 minecraft:feather 16",
            "3 minecraft:flint 16",
            "3 minecraft:paper 24",
            "3 minecraft:book 4",
            "3 minecraft:cobblestone 64",
            "3 minecraft:slime_ball 4",
            "3 minecraft:bone 16",
            "4 minecraft:iron_ingot 16",
            "4 minecraft:gold_ingot 8",
            "4 minecraft:lapis_lazuli 16",
            "4 minecraft:arrow 32",
            "4 minecraft:copper_ingot 16",
            "4 minecraft:redstone 16",
            "4 minecraft:amethyst_shard 8",
            "4 minecraft:bucket 4",
            "5 minecraft:diamond 3",
            "5 minecraft:golden_carrot 8",
            "5 minecraft:golden_apple 2",
            "5 minecraft:iron_ingot 32",
            "5 minecraft:lapis_lazuli 32");

    /**
     * These entries have no leading level digit, so allLots reads every one of them as a level 1
     * lot, and an entry with a third number, such as the diamond one, carries an explicit price.
     */
    private static final List<String> FIRST_DEFAULT = List.of(
            "minecraft:iron_ingot 16", "minecraft:coal 32", "minecraft:lapis_lazuli 16",
            "minecraft:leather 8", "minecraft:book 4", "minecraft:paper 24",
            "minecraft:string 16", "minecraft:feather 16", "minecraft:flint 16",
            "minecraft:arrow 32", "minecraft:gold_ingot 8", "minecraft:redstone 32",
            "minecraft:bone_meal 32", "minecraft:oak_log 32", "minecraft:torch 32",
            "minecraft:white_wool 16", "minecraft:glass 32", "minecraft:slime_ball 4",
            "minecraft:diamond 2 12", "minecraft:sugar_cane 16", "minecraft:wheat_seeds 32",
            "minecraft:bread 16");

    /** A lots list still equal to one of the old defaults is replaced with the new one.
     *  Anything else is the admin's list and stays theirs. */
    static void upgradeLots() {
        // Config or save errors are caught and logged, so a failed replacement leaves the current
        // list in use and never stops the caller.
        try {
            // Copied into an ArrayList so equals compares element by element and in order against
            // the List.of constants; one changed, added or reordered line makes the list count as
            // the admin's and it is kept.
            var now = new ArrayList<String>(Config.SUPPLY_LOTS.get());
            if (!FIRST_DEFAULT.equals(now) && !SECOND_DEFAULT.equals(now)) return;
            // Set first and then saved, so the running config and the file both hold the new list.
            Config.SUPPLY_LOTS.set(DEFAULT_LOTS);
            Config.SUPPLY_LOTS.save();
            Log.info("Supplies: the first lots list was replaced by the new one"
                    + " (trader levels, food and farm supplies first)");
        } catch (RuntimeException e) {
            Log.info("Supplies lots upgrade failed: " + e);
        }
    }

    /**
     * Indexed by level minus one, so levels run 1 to 5; menuView reads LEVEL_XP below as each
     * level's lower and upper bound for the progress bar, with level 1 starting at 0 XP.
     */
    static final String[] LEVEL_NAMES = {"Novice", "Apprentice", "Journeyman", "Expert", "Master"};
    /** Customer XP to reach levels 2..5. */
    static final int[] LEVEL_XP = {16, 64, 160, 320};

    /**
     * One catalogue entry: price is what the whole lot of count items costs, already capped at 64
     * by allLots, and uses is how many times one trader sells it before it is sold out.
     */
    record Lot(int level, Item item, int count, int price, int uses) {
        /**
         * Always the catalogue count, unscaled; personalBuy hands this over, while village sales
         * use Stock.stack, which may resize the lot.
         */
        ItemStack stack() { return new ItemStack(item, count); }
        String describe() { return count + "x " + item.getDescription().getString(); }

        /** The lot described at {@code count} items. */
        String describe(int count) { return count + "x " + item.getDescription().getString(); }
    }

    /**
     * One trader's mutable sales state, shared by every player and Tradesman who buys from that
     * trader, so a sale by one is seen by all. used is parallel to lots: used[i] counts the sales
     * of lots.get(i).
     */
    static final class Stock {
        /**
         * Fixed when the stock is built; every lot index stored elsewhere (SupplyOffer.lot, menu
         * indices, Tradesman picks) points into this list.
         */
        final List<Lot> lots;
        final int[] used;
        /** Lots this trader has sold to each village's Tradesmen. */
        final Map<UUID, Integer> tradesmanBought = new HashMap<>();
        /**
         * The trader's own XP, used for its level whenever rep(mgr) is false, including every sale
         * with no village.
         */
        int xp;
        /** Game time this stock was last used: stale stocks are forgotten. */
        long seen;
        final boolean merchant;

        /**
         * used starts all zeros, sized to the lot list so each index has a counter.
         */
        Stock(List<Lot> lots, boolean merchant) {
            this.lots = lots;
            this.used = new int[lots.size()];
            this.merchant = merchant;
        }

        /**
         * Clamped at zero so a counter past its limit reads as sold out, never negative: uses 3,
         * used 5 gives 0.
         */
        int left(int i) { return Math.max(0, lots.get(i).uses() - used[i]); }

        // Merchants level with the village's standing (MerchantRep); other traders with their own XP.

        /** This buyer's village keeps its own standing: merchants only. */
        boolean rep(VillageManager mgr) { return merchant && mgr != null && MerchantRep.on(); }

        /**
         * Level from the trader's own XP only, ignoring any village standing.
         */
        int level() { return MerchantRep.levelOf(xp); }

        /** The level this buyer is served at (village standing when tracked). */
        int level(VillageManager mgr) { return rep(mgr) ? MerchantRep.level(mgr) : level(); }

        int xp(VillageManager mgr) { return rep(mgr) ? MerchantRep.xp(mgr) : xp; }

        String levelName(VillageManager mgr) { return LEVEL_NAMES[level(mgr) - 1]; }

        /**
         * A lot opens when its level is at most the serving level plus any early levels from
         * standing. Example: lot level 4, serving level 2, earlyLevels 2 gives 4 <= 4, so it is
         * offered. Tradesman planning passes a null player here.
         */
        boolean unlocked(int i, VillageManager mgr, ServerPlayer p) {
            // Village standing can unlock higher-level lots early for this player.
            return lots.get(i).level() <= level(mgr) + (rep(mgr) ? MerchantRep.earlyLevels(mgr, p) : 0);
        }

        /**
         * Lot size for this village: the catalogue count unless standing sets a percentage other
         * than 100.
         */
        int count(int i, VillageManager mgr) {
            Lot l = lots.get(i);
            int pct = rep(mgr) ? MerchantRep.lotPercent(mgr) : 100;
            // At 100% the count is returned as is, so it is never clamped again here.
            if (pct == 100) return l.count();
            // Scaled, rounded, then kept between 1 and the item's stack size. Example: count 32 at
            // 150% is 48; count 48 at 150% would be 72, cut to 64.
            return Math.max(1, Math.min(new ItemStack(l.item()).getMaxStackSize(),
                    (int) Math.round(l.count() * pct / 100.0)));
        }

        ItemStack stack(int i, VillageManager mgr) { return new ItemStack(lots.get(i).item(), count(i, mgr)); }

        String describe(int i, VillageManager mgr) { return lots.get(i).describe(count(i, mgr)); }

        /** What the lot costs from this trader, at its level. */
        int price(int i) { return discounted(lots.get(i).price(), level()); }

        /** The village's price: scaled to the lot's size, discounted by level, and 20% off
         *  once a Tradesman's skill reaches 100. */
        int price(int i, VillageManager mgr) {
            // With no village there is no size scaling or Tradesman discount, only the trader's
            // own level discount.
            if (mgr == null) return price(i);
            Lot l = lots.get(i);
            // The price scales with the lot size: price 8 for 32 items, served as 48 items, gives
            // a base of 12.0 before the level discount.
            double base = (double) l.price() * count(i, mgr) / l.count();
            int p = discounted(base, level(mgr));
            // The 20% cut needs a Tradesman skill of at least 100 in this village; below that the
            // level-discounted price stands.
            if (SkillTrees.bestTradesman(mgr) < 100) return p;
            // Example: 12 becomes ceil(9.6) = 10. The small epsilon stops a product that is a
            // whole number apart from float error from being rounded up one emerald. Never below
            // 1.
            return Math.max(1, (int) Math.ceil(p * 0.8 - 1e-9));
        }

        /** The price this player pays, with their personal discount. */
        int price(int i, VillageManager mgr, ServerPlayer p) {
            // Built on the village price, so the personal discount comes after the size, level and
            // Tradesman adjustments.
            int price = price(i, mgr);
            int off = rep(mgr) ? MerchantRep.personalOff(mgr, p) : 0;
            // Example: price 10 with 15% personal off gives ceil(8.5) = 9; with no standing
            // tracked, off is 0 and the price is unchanged.
            return off <= 0 ? price : Math.max(1, (int) Math.ceil(price * (100 - off) / 100.0 - 1e-9));
        }

        /** A lot's price minus the discount earned at {@code level}. */
        private static int discounted(double price, int level) {
            // The discount grows by the config step per level above 1: with a step of 5, level 3
            // takes 10% off, so price 12 gives ceil(10.8) = 11. If off reaches 100 or more, the
            // result is the floor of 1.
            int off = Config.SUPPLY_DISCOUNT.get() * (level - 1);
            return Math.max(1, (int) Math.ceil(price * (100 - off) / 100.0 - 1e-9));
        }

        /** The customer XP a purchase is worth: the price times the XP setting, halved. */
        static int xpFor(int price) { return Math.max(1, price * Config.SUPPLY_XP.get() / 2); }

        /** Adds the XP; true when the trader just levelled. */
        boolean addXp(int n) {
            // True only when the level goes up; one large add that crosses two levels still
            // reports a single level-up.
            int before = level();
            xp += n;
            return level() > before;
        }

        /**
         * Every sale with a village first updates the buyer's personal standing; a failure there
         * is logged so the sale still completes. The XP then goes to the village standing when
         * tracked, or to this trader's own XP.
         */
        boolean addXp(VillageManager mgr, ServerPlayer buyer, int n) {
            if (buyer != null && mgr != null) {
                try { Standing.merchantTrade(mgr, buyer); } // personal trading standing
                catch (RuntimeException e) { Log.info("Standing: " + e); }
            }
            return rep(mgr) ? MerchantRep.add(mgr, buyer, n) : addXp(n);
        }
    }

    /** Stocks by trader UUID, kept in memory only; forgotten after a game day unseen. */
    private static final Map<UUID, Stock> stocks = new HashMap<>();

    /**
     * Rebuilds the catalogue from the config lines followed by SupplyLots extras, in that order.
     * The same item may appear more than once, for example iron ingots at levels 4 and 5, and each
     * line becomes its own lot.
     */
    static List<Lot> allLots() {
        List<Lot> out = new ArrayList<>();
        var lines = new ArrayList<String>(Config.SUPPLY_LOTS.get());
        lines.addAll(SupplyLots.extra()); // other add-ons' catalogue entries
        for (String line : lines) {
            // Any NumberFormatException or other runtime error from a malformed line is caught
            // below, and that line alone is dropped without a message.
            try {
                // Tokens are split on runs of whitespace. "4 minecraft:iron_ingot 8 16 1" gives
                // level 4, count 8, price 16, uses 1; "1 minecraft:wheat 32" gives level 1, count
                // 32, market price and the configured uses.
                String[] p = line.trim().split("\\s+");
                int at = 0;
                int level = 1;
                // Only a single digit 1 to 5 is taken as the level; any other first token is read
                // as the item id, and the level stays 1.
                if (p.length > 0 && p[0].matches("[1-5]")) { level = Integer.parseInt(p[0]); at = 1; }
                // An item and a count are the minimum; a line with fewer tokens after the level is
                // skipped.
                if (p.length < at + 2) continue;
                ResourceLocation id = ResourceLocation.tryParse(p[at]);
                // Unparseable ids and ids not in the item registry are skipped rather than turned
                // into a default item.
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
                Item item = BuiltInRegistries.ITEM.get(id);
                // Air would make an empty stack, so it is never a lot.
                if (item == Items.AIR) continue;
                // The count is kept between 1 and one stack of the item, so a lot always fits in
                // one stack.
                int count = Math.max(1, Math.min(Integer.parseInt(p[at + 1]),
                        new ItemStack(item).getMaxStackSize()));
                // No price column: priced from the market value. An explicit price still wins.
                int price = p.length >= at + 3 ? Math.max(1, Integer.parseInt(p[at + 2]))
                        : marketPrice(item, count);
                // An explicit uses column is at least 1; otherwise the configured value is used.
                int uses = p.length >= at + 4 ? Math.max(1, Integer.parseInt(p[at + 3]))
                        : Config.SUPPLY_USES.get();
                // Prices are capped at 64 emeralds.
                out.add(new Lot(level, item, count, Math.min(price, 64), uses));
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    /** What a lot costs in emeralds: the item's market value per stack, scaled by the lot's
     *  size and the price setting. */
    private static int marketPrice(Item item, int count) {
        // Worth in emeralds of count items: the item's base value per stack, pro rata, times the
        // price percentage.
        int perStack;
        try {
            perStack = MarketPrices.basePrice(item);
        } catch (RuntimeException | LinkageError e) {
            // Catching LinkageError too means a missing pricing class gives this fallback instead
            // of failing the whole catalogue.
            perStack = 4; // couldn't be valued: fall back to 4 per stack
        }
        int stack = Math.max(1, new ItemStack(item).getMaxStackSize());
        // Example: 4 per stack, 32 items of a 64-stack item, price setting 100 gives 4 * 32 / 64 =
        // 2.0, so 2 emeralds; a small result still rounds up to at least 1.
        double worth = (double) perStack * count / stack * Config.SUPPLY_PRICE.get() / 100.0;
        return Math.max(1, (int) Math.ceil(worth - 1e-9));
    }

    /**
     * Returns the trader's stock, creating it on first sight. The stamp below marks it as seen on
     * every call, which keeps it from being pruned by tick.
     */
    static Stock stock(Entity trader) {
        Stock s = stocks.get(trader.getUUID());
        if (s == null) {
            List<Lot> all = allLots();
            // Seeded from the trader's UUID, so a stock rebuilt after pruning picks the same lots
            // for the same catalogue and config, but its used counts and XP start again from zero.
            Random r = new Random(trader.getUUID().getMostSignificantBits()
                    ^ trader.getUUID().getLeastSignificantBits());
            List<Lot> chosen = new ArrayList<>();
            // Picks level by level, so the chosen list runs from level 1 lots up to level 5 and
            // each level draws only from its own tier.
            for (int level = 1; level <= 5; level++) {
                List<Lot> tier = new ArrayList<>();
                for (Lot l : all) if (l.level() == level) tier.add(l);
                Collections.shuffle(tier, r);
                // Level 1 uses SUPPLY_OFFERS and every higher level SUPPLY_OFFERS_MORE; a tier
                // smaller than that gives all its lots.
                int n = level == 1 ? Config.SUPPLY_OFFERS.get() : Config.SUPPLY_OFFERS_MORE.get();
                chosen.addAll(tier.subList(0, Math.min(n, tier.size())));
                // Some traders carry one extra lot from the top tier.
                if (level == 5 && MerchantRep.bonusLot(trader)) {
                    // tier.get(n) is the first shuffled lot not already taken, so the bonus never
                    // repeats a chosen lot, and it is added only when the tier has more than n
                    // lots.
                    if (n < tier.size()) chosen.add(tier.get(n));
                }
            }
            // Only VisitorEntity traders are marked as merchants, and only those can level by
            // village standing.
            s = new Stock(chosen, trader instanceof VisitorEntity);
            stocks.put(trader.getUUID(), s);
        }
        // Game time of this trader's level; tick compares it to overworld time to forget stale
        // stocks.
        s.seen = trader.level().getGameTime();
        return s;
    }

    /**
     * Only VisitorEntity counts as a trader for the supply screens and menu.
     */
    static boolean isTrader(Entity e) {
        return e instanceof VisitorEntity;
    }

    static String traderName(Entity e) {
        return e instanceof VisitorEntity ? "Merchant" : "Wandering Trader";
    }

    /** The villages a trader belongs to: a Merchant's own village, otherwise every village
     *  of the level whose area contains it. */
    static List<VillageManager> villagesOf(ServerLevel level, Entity trader) {
        List<VillageManager> out = new ArrayList<>();
        VillageManagerRegistry reg = VillageManagerRegistry.get(level.getServer());
        if (trader instanceof VisitorEntity v && v.getVillageId() != null) {
            VillageManager m = reg.get(v.getVillageId());
            if (m != null) out.add(m);
            return out;
        }
        // Otherwise every village in the same level whose area contains the trader's block, so
        // overlapping villages all appear.
        for (VillageManager m : reg.all()) {
            if (m.getLevel() == level && m.contains(trader.blockPosition())) out.add(m);
        }
        return out;
    }

    /** The village a player buys for: the first one they belong to that has Storage,
     *  preferring one whose emeralds they carry. */
    static VillageManager villageFor(ServerPlayer p, Entity trader) {
        // Example: a trader stands where villages A and B overlap and the player belongs to both,
        // both with Storage, but carries only B's emeralds; B is returned. With no emeralds for
        // either, A, the first eligible one, is returned. Null when none is eligible.
        VillageManager first = null;
        for (VillageManager m : villagesOf(p.serverLevel(), trader)) {
            // A village needs the player as a member and a Storage door, since village sales
            // deliver into that Storage.
            if (!RaidPresence.belongs(m, p) || VillageStock.door(m) == null) continue;
            if (first == null) first = m;
            if (MayorShop.villageEmeralds(p.getInventory(), m.getVillageId()) > 0) return m;
        }
        return first;
    }

    /** The village's open Merchant, if it is alive. */
    static List<Entity> tradersIn(ServerLevel level, VillageManager mgr) {
        // At most one entity, the village's open merchant; any lookup failure gives an empty list,
        // so callers simply see no trader.
        List<Entity> out = new ArrayList<>();
        try {
            VisitorEntity m = MerchantTransactions.openMerchant(level, mgr);
            if (m != null && m.isAlive()) out.add(m);
        } catch (RuntimeException | LinkageError ignored) {
        }
        return out;
    }

    /** True while a Merchant sleeps for the night. */
    private static boolean asleep(Entity trader) {
        // Any failure reads as awake, so a lookup problem never blocks trading.
        try {
            return trader instanceof VisitorEntity v && TravelerNight.isAsleep(v);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // --- buying ----------------------------------------------------------------

    /** Player/trader pairs already shown the buying hint. */
    private static final Set<String> hinted = new HashSet<>();

    /**
     * Right-click handler: sneaking with an empty main hand opens the supply screen; any other
     * click only shows a one-time hint.
     */
    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!(Config.on(Config.SUPPLIES_ON)
                && e.getEntity() instanceof ServerPlayer p && isTrader(e.getTarget()))) return;
        // The dealer is excluded before any village lookup, so his clicks are left to his own
        // handling.
        if (BlackMarket.isDealer(e.getTarget())) return; // his goods aren't the village's
        // The event fires once per hand; only the main hand call is handled, so one click never
        // opens two screens.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        Entity trader = e.getTarget();
        VillageManager mgr = villageFor(p, trader);
        // Without an eligible village the click is left alone entirely; no personal screen is
        // opened here.
        if (mgr == null) return; // no village this player can buy for
        // The village has turned traders' sales off.
        if (!MenuExpanderBridge.villageBool(mgr, "additions.traders_sell", true)) return;
        if (p.isShiftKeyDown() && p.getMainHandItem().isEmpty()) {
            // Cancelled with SUCCESS before the sleep check, so even a sleeping merchant's own
            // interaction does not also run.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            // No shop while the Merchant sleeps.
            if (asleep(trader)) {
                p.sendSystemMessage(Component.literal("The Merchant is asleep. Come back in the morning.")
                        .withStyle(ChatFormatting.YELLOW));
                return;
            }
            open(p, trader, mgr);
            return;
        }
        // No hint when MenuExpander is installed.
        if (MenuExpanderBridge.present()) return;
        // Set.add is false for a pair already seen, so each player sees the hint once per trader
        // until tick clears the set past 2000 entries.
        if (hinted.add(p.getUUID() + "/" + trader.getUUID())) {
            p.displayClientMessage(Component.literal(
                    "Sneak + right-click with an empty hand to buy supplies for "
                            + VillageAudience.inName(mgr) + ".").withStyle(ChatFormatting.GREEN), true);
        }
    }

    /** Opens the merchant screen with this trader's lots for {@code mgr}. */
    static void open(ServerPlayer p, Entity trader, VillageManager mgr) {
        // Creating the stock here fixes the trader's lot choice on first use.
        Stock stock = stock(trader);
        // Empty when no catalogue line parsed or the offer counts chose nothing.
        if (stock.lots.isEmpty()) {
            p.sendSystemMessage(Component.literal("This trader has no supplies (the [supplies] lots list is empty).")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // The Shop builds its offers in its constructor, so they are ready before the menu opens.
        Shop shop = new Shop(p, trader, mgr, stock);
        Component title = Component.literal("Supplies");
        // openMenu returns the container id only once a menu actually opens; the offers are sent
        // to that id so the client screen shows them.
        OptionalInt id = p.openMenu(new SimpleMenuProvider((cid, inv, pl) -> new ShopMenu(cid, inv, shop), title));
        if (id.isPresent()) shop.send(id.getAsInt());
        FixLog.once("Village supplies: traders sell for the village's emeralds");
    }

    /** One lot as the merchant UI sees it, bought in the village's emeralds. */
    static final class SupplyOffer extends MerchantOffer {
        final int lot;
        final int price;
        final UUID village;

        SupplyOffer(int lot, Lot l, ItemStack stack, int price, VillageManager mgr, int used) {
            // No second cost, uses starting at the lot's current used count, max uses from the
            // lot, XP from the price, and a price multiplier of 0.
            super(cost(mgr, price), Optional.empty(), display(stack, mgr),
                    used, l.uses(), Stock.xpFor(price), 0f);
            this.lot = lot;
            this.price = price;
            this.village = mgr.getVillageId();
        }

        /** Costs the village's own emeralds: when the village marks its emeralds, the cost
         *  requires the same custom data. */
        private static ItemCost cost(VillageManager mgr, int price) {
            // A sample emerald is marked for the village the way payment emeralds are; if marking
            // adds custom data, the cost demands that exact data, otherwise any emerald matches
            // for the client display.
            ItemStack sample = VillageItemOwnership.produce(new ItemStack(Items.EMERALD), mgr);
            CustomData data = sample.get(DataComponents.CUSTOM_DATA);
            if (data == null) return new ItemCost(Items.EMERALD, price);
            return new ItemCost(Items.EMERALD.builtInRegistryHolder(), price,
                    DataComponentPredicate.builder().expect(DataComponents.CUSTOM_DATA, data).build());
        }

        /**
         * Copied so the lore never lands on the stock's stack; notifyTrade removes it again from
         * what is bought.
         */
        private static ItemStack display(ItemStack stack, VillageManager mgr) {
            ItemStack s = stack.copy();
            s.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Goes straight into " + VillageAudience.inName(mgr) + "'s Storage,")
                            .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GREEN)),
                    Component.literal("marked as the village's.")
                            .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GREEN)))));
            return s;
        }

        @Override
        public boolean satisfiedBy(ItemStack a, ItemStack b) {
            // The real payment check: only this village's emeralds, enough of them in the first
            // slot, and an empty second slot.
            return MayorShop.isVillageEmerald(a, village)
                    && a.getCount() >= getCostA().getCount() && b.isEmpty();
        }

        @Override
        public boolean take(ItemStack a, ItemStack b) {
            // Only the first slot is charged, by exactly the cost count; a failed check takes
            // nothing.
            if (!satisfiedBy(a, b)) return false;
            a.shrink(getCostA().getCount());
            return true;
        }
    }

    /** The merchant behind the screen: it owns the offers and delivers each purchase for the
     *  village it stocks for. */
    static final class Shop implements Merchant {
        final ServerPlayer player;
        final Entity trader;
        final VillageManager mgr;
        final Stock stock;
        final MerchantOffers offers = new MerchantOffers();
        Player trading;

        Shop(ServerPlayer player, Entity trader, VillageManager mgr, Stock stock) {
            this.player = player;
            this.trader = trader;
            this.mgr = mgr;
            this.stock = stock;
            // Filled at construction, so the screen has offers before send.
            refresh();
        }

        /**
         * Only unlocked lots become offers, so an offer's position need not match its lot index;
         * SupplyOffer.lot carries the index. Sold-out lots are still added, with used equal to
         * uses.
         */
        void refresh() {
            offers.clear();
            for (int i = 0; i < stock.lots.size(); i++) {
                if (stock.unlocked(i, mgr, player)) {
                    offers.add(new SupplyOffer(i, stock.lots.get(i), stock.stack(i, mgr),
                            stock.price(i, mgr, player), mgr, stock.used[i]));
                }
            }
        }

        /** Sends the offers, level and XP to the player's open screen. */
        void send(int containerId) {
            // Sends this player's serving level and XP, a progress bar, and no restock.
            player.sendMerchantOffers(containerId, offers, stock.level(mgr), stock.xp(mgr), true, false);
        }

        @Override
        public void notifyTrade(MerchantOffer offer) {
            // Called after the payment is taken from the slot. Other offer types are ignored.
            if (!(offer instanceof SupplyOffer so)) return;
            Lot lot = stock.lots.get(so.lot);
            ServerLevel level = player.serverLevel();
            // Another buyer may have taken the last uses: refund the emeralds.
            if (stock.left(so.lot) <= 0) {
                SupplyTrade.give(player, VillageItemOwnership.produce(
                        new ItemStack(Items.EMERALD, so.price), mgr));
                player.sendSystemMessage(Component.literal(
                        "Someone bought the last of that just before you: your emeralds are back.")
                        .withStyle(ChatFormatting.YELLOW));
                return; // nothing enters Storage
            }
            // Counted before the XP and the refresh, so the rebuilt offers already show this sale.
            stock.used[so.lot]++;

            // The lore line is only for the screen.
            ItemStack bought = so.getResult().copy();
            bought.remove(DataComponents.LORE);
            String what = lot.describe(bought.getCount());

            // Recorded with the full lot before Storage takes any of it.
            MerchantLedger.bought(mgr, trader, bought, so.price);
            if (stock.addXp(mgr, player, Stock.xpFor(so.price))) SupplyTrade.levelledUp(trader, stock, mgr, player);

            // What Storage refuses goes to the buyer's inventory; what doesn't fit there
            // either drops at their feet.
            refresh(); // the lot may be spent
            // put returns what Storage refused; stored is the difference. Example: a 32-item lot
            // with room for 20 stores 20 and hands 12 to the buyer, marked as the village's.
            ItemStack left = VillageStock.put(level, mgr, bought);
            int stored = bought.getCount() - left.getCount();
            if (!left.isEmpty()) give(player, VillageItemOwnership.produce(left, mgr));

            // Three receipts: all stored, part stored with the rest given, or nothing stored
            // because Storage was full.
            player.displayClientMessage(Component.literal("Bought " + what + (left.isEmpty()
                    ? ": it's in Storage."
                    : stored > 0
                            ? ": " + stored + " in Storage, " + left.getCount()
                                    + " given to you (Storage is full)."
                            : ": Storage is full, so it's in your inventory."))
                    .withStyle(ChatFormatting.GREEN), true);
            level.playSound(null, trader.blockPosition(), getNotifyTradeSound(), SoundSource.NEUTRAL, 1f, 1f);
            Log.info("Supplies: " + player.getGameProfile().getName() + " bought " + what
                    + " for " + so.price + " emerald(s) for " + VillageAudience.inName(mgr));
        }

        @Override public void setTradingPlayer(Player p) { trading = p; }
        @Override public Player getTradingPlayer() { return trading; }
        @Override public MerchantOffers getOffers() { return offers; }
        /**
         * No-op, as is overrideXp below: the offer list and XP come only from refresh and the
         * Stock.
         */
        @Override public void overrideOffers(MerchantOffers o) {}
        @Override public void notifyTradeUpdated(ItemStack s) {}
        @Override public int getVillagerXp() { return stock.xp; }
        @Override public void overrideXp(int xp) {}
        @Override public boolean showProgressBar() { return true; }
        @Override public SoundEvent getNotifyTradeSound() {
            // Sound by entity type: the wandering trader's own sound for that type, the villager
            // sound for any other.
            return trader instanceof WanderingTrader ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.VILLAGER_YES;
        }
        @Override public boolean isClientSide() { return false; }
        /**
         * False, so the screen shows no restocking; lots only come back when the stock is rebuilt.
         */
        @Override public boolean canRestock() { return false; }
    }

    /** The merchant window: the vanilla one, closed over our lots. */
    static final class ShopMenu extends MerchantMenu {
        final Shop shop;

        ShopMenu(int id, Inventory inv, Shop shop) {
            super(id, inv, shop);
            this.shop = shop;
            // Ties the Shop to its player, so getTradingPlayer is set from the moment the menu
            // exists.
            shop.setTradingPlayer(shop.player);
        }

        @Override
        public void clicked(int slot, int button, ClickType type, Player p) {
            // Every slot but the result keeps the default behaviour.
            if (slot != 2) { super.clicked(slot, button, type, p); return; }
            // Slot 2 is the result slot: taking from it buys, once or (shift-click) up to 64 times.
            if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
                // A plain click buys once; a shift-click repeats up to 64 times and stops as soon
                // as the result slot is empty, which happens when the payment runs short or the
                // lot sells out.
                int times = type == ClickType.QUICK_MOVE ? 64 : 1;
                for (int n = 0; n < times; n++) {
                    Slot result = slots.get(2);
                    if (!result.hasItem()) break;
                    ItemStack taken = result.getItem().copy();
                    // The display stack is cleared before onTake, so the item never reaches the
                    // cursor or the inventory; onTake charges the payment and calls notifyTrade,
                    // which delivers.
                    result.set(ItemStack.EMPTY);
                    result.onTake(p, taken);
                    // Recomputes the result from the payment slots so the next pass of the loop
                    // sees whether another purchase is possible.
                    slotsChanged(slots.get(0).container);
                }
            }
            // Rebuild and resend the offers: a bought lot may be spent.
            shop.refresh();
            shop.send(containerId);
            broadcastChanges();
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player p, int index) {
            // Shift-moving the result stack is blocked here, since clicked handles shift-click as
            // buying.
            return index == 2 ? ItemStack.EMPTY : super.quickMoveStack(p, index);
        }

        @Override
        public boolean stillValid(Player p) {
            // Open only while the trader is alive, in the player's level and within 8 blocks (64
            // is 8 squared).
            return shop.trader.isAlive()
                    && shop.trader.level() == p.level()
                    && shop.trader.distanceToSqr(p) < 64;
        }
    }

    /** One lot as shown on a menu's Buy page; {@code reason} says why it can't be bought, or
     *  is null. */
    record MenuLot(ItemStack stack, int price, int left, String reason, boolean rare) {
        /**
         * Lots built this way are never marked rare.
         */
        MenuLot(ItemStack stack, int price, int left, String reason) {
            this(stack, price, left, reason, false);
        }
    }

    record MenuView(String title, String level, int progress, String note,
            List<MenuLot> lots, List<String> details) {
        /**
         * With no detail lines, details is an empty list rather than null.
         */
        MenuView(String title, String level, int progress, String note, List<MenuLot> lots) {
            this(title, level, progress, note, lots, List.of());
        }
    }

    /** The Buy page for this trader, or null when it sells nothing to this player here. */
    static MenuView menuView(ServerPlayer p, Entity trader) {
        // The dealer's page is his own, and null when his market is not active.
        if (BlackMarket.isDealer(trader)) {
            return BlackMarket.active() ? BlackMarket.menuView(p, trader) : null;
        }
        if (!(Config.on(Config.SUPPLIES_ON) && isTrader(trader))) return null;
        VillageManager mgr = villageFor(p, trader);
        if (sellingOff(p, trader, mgr)) return null;
        // Personal mode when no village fits: plain emeralds, the trader's own level and price,
        // goods to the inventory.
        boolean personal = mgr == null;
        Stock stock = stock(trader);
        int have = personal ? plainEmeralds(p.getInventory())
                : MayorShop.villageEmeralds(p.getInventory(), mgr.getVillageId());
        String coin = personal ? "emeralds" : "village emeralds";
        boolean sleeping = asleep(trader);

        List<MenuLot> lots = new ArrayList<>();
        for (int i = 0; i < stock.lots.size(); i++) {
            Lot l = stock.lots.get(i);
            // With mgr null this falls through to the trader's own-level price, with no scaling
            // and no personal discount.
            int price = stock.price(i, mgr, p);
            // The first reason that applies wins: asleep, then locked, then sold out, then
            // unaffordable; null means buyable.
            String why = sleeping ? "The Merchant is asleep: come back in the morning"
                    : !stock.unlocked(i, mgr, p) ? "Unlocks at " + LEVEL_NAMES[l.level() - 1]
                    : stock.left(i) <= 0 ? "Sold out"
                    : have < price ? "Needs " + price + " " + coin
                    : null;
            lots.add(new MenuLot(stock.stack(i, mgr), price, stock.left(i), why));
        }

        int lvl = stock.level(mgr);
        int xp = stock.xp(mgr);
        // Level 1 starts at 0; level n starts at LEVEL_XP[n - 2].
        int from = lvl == 1 ? 0 : LEVEL_XP[lvl - 2];
        int to = lvl <= LEVEL_XP.length ? LEVEL_XP[lvl - 1] : -1;
        // Example: level 2 with 40 XP runs from 16 to 64, so (40 - 16) * 100 / 48 = 50%. At level
        // 5 there is no next level and progress is 100.
        int progress = to < 0 ? 100 : Math.max(0, Math.min(100,
                (xp - from) * 100 / Math.max(1, to - from)));
        // The level discount only, for the label; personal discounts appear in the note.
        int off = Config.SUPPLY_DISCOUNT.get() * (lvl - 1);
        boolean rep = stock.rep(mgr);
        int mine = rep ? MerchantRep.personalOff(mgr, p) : 0;
        // Standing is shown only when tracked; the extra discount appears only when above zero.
        String you = !rep ? "" : "You: " + MerchantRep.STANDING[MerchantRep.standing(mgr, p)]
                + (mine > 0 ? ", " + mine + "% more off" : "") + ". ";
        String note = you + "You have " + have + " " + coin
                + (personal ? ". Goes to your inventory." : ". Goes into Storage.");
        String level = stock.levelName(mgr) + (off > 0 ? " (" + off + "% off)" : "");
        String title = personal ? "Supplies (" + traderName(trader) + ")"
                : "Supplies for " + VillageAudience.inName(mgr) + " (" + traderName(trader) + ")";
        return new MenuView(title, level, progress, note, lots,
                rep ? MerchantRep.details(mgr, p) : List.of());
    }

    /** True when the village has turned traders' sales off; without a village, when any
     *  village around the trader has. */
    private static boolean sellingOff(ServerPlayer p, Entity trader, VillageManager mgr) {
        // With a village only its own switch counts, defaulting to allowed; without one, any
        // village around the trader that forbids sales blocks the personal sale too.
        if (mgr != null) return !MenuExpanderBridge.villageBool(mgr, "additions.traders_sell", true);
        for (VillageManager m : villagesOf(p.serverLevel(), trader)) {
            if (!MenuExpanderBridge.villageBool(m, "additions.traders_sell", true)) return true;
        }
        return false;
    }

    /** Counts the emeralds not bound to any village. */
    static int plainEmeralds(Inventory inv) {
        // Counts across every slot of the inventory, not only the hotbar and main grid.
        int n = 0;
        for (int s = 0; s < inv.getContainerSize(); s++) {
            ItemStack st = inv.getItem(s);
            if (isPlainEmerald(st)) n += st.getCount();
        }
        return n;
    }

    /** An emerald not bound to any village. */
    private static boolean isPlainEmerald(ItemStack st) {
        // Only emerald items can count, before any binding lookup.
        if (!st.is(Items.EMERALD)) return false;
        try {
            return !VillageTokenBinding.isBound(st);
        } catch (RuntimeException | LinkageError e) {
            // Any failure in the binding lookup counts the emerald as plain.
            return true; // bindings unavailable: nothing can be bound, so all are plain
        }
    }

    /** The buy the menu performs: the message is the receipt the player sees. */
    static String menuBuy(ServerPlayer p, Entity trader, int i, boolean[] ok) {
        // ok[0] is an out flag: false unless emeralds were actually taken, whatever the message
        // says.
        ok[0] = false;
        if (BlackMarket.isDealer(trader)) {
            return BlackMarket.active() ? BlackMarket.menuBuy(p, trader, i, ok) : "He has nothing for you.";
        }
        VillageManager mgr = villageFor(p, trader);
        // Checked after the village lookup, which only reads state.
        if (!Config.on(Config.SUPPLIES_ON)) return "You can't buy supplies from this trader here.";
        if (sellingOff(p, trader, mgr)) return "This village doesn't let traders sell supplies.";
        // No village: the personal path, with its own checks and plain emeralds.
        if (mgr == null) return personalBuy(p, trader, i, ok);
        if (asleep(trader)) return "The Merchant is asleep. Come back in the morning.";
        Stock stock = stock(trader);
        if (i < 0 || i >= stock.lots.size()) return "That lot is gone.";
        if (!stock.unlocked(i, mgr, p)) {
            return "That lot unlocks at " + LEVEL_NAMES[stock.lots.get(i).level() - 1] + ".";
        }
        if (stock.left(i) <= 0) return "That's sold out.";
        // Same price the Buy page showed this player, with the personal discount.
        int price = stock.price(i, mgr, p);
        Inventory inv = p.getInventory();
        // The full price is checked before anything is taken, so a short purse never loses part of
        // it.
        if (MayorShop.villageEmeralds(inv, mgr.getVillageId()) < price) {
            return "You need " + price + " of " + VillageAudience.inName(mgr) + "'s emeralds.";
        }

        // Take the price in the village's emeralds from the player's inventory.
        int need = price;
        for (int s = 0; s < inv.getContainerSize() && need > 0; s++) {
            ItemStack st = inv.getItem(s);
            if (MayorShop.isVillageEmerald(st, mgr.getVillageId())) {
                int n = Math.min(need, st.getCount());
                st.shrink(n);
                need -= n;
            }
        }
        // Marks the inventory changed so the shrunk stacks are sent to the client.
        inv.setChanged();
        ok[0] = true;
        return deliver(p, trader, mgr, stock, i, price);
    }

    /** Without a village: paid in plain emeralds, the goods go to the player's inventory. */
    private static String personalBuy(ServerPlayer p, Entity trader, int i, boolean[] ok) {
        // Same checks as menuBuy, with plain emeralds and the trader's own level.
        if (asleep(trader)) return "The Merchant is asleep. Come back in the morning.";
        Stock stock = stock(trader);
        if (i < 0 || i >= stock.lots.size()) return "That lot is gone.";
        if (!stock.unlocked(i, null, p)) {
            return "That lot unlocks at " + LEVEL_NAMES[stock.lots.get(i).level() - 1] + ".";
        }
        if (stock.left(i) <= 0) return "That's sold out.";
        // The trader's own-level price; village scaling and standing discounts do not apply.
        int price = stock.price(i);
        Inventory inv = p.getInventory();
        if (plainEmeralds(inv) < price) return "You need " + price + " emeralds.";
        int need = price;
        for (int s = 0; s < inv.getContainerSize() && need > 0; s++) {
            ItemStack st = inv.getItem(s);
            if (isPlainEmerald(st)) {
                int n = Math.min(need, st.getCount());
                st.shrink(n);
                need -= n;
            }
        }
        inv.setChanged();
        ok[0] = true;
        Lot lot = stock.lots.get(i);
        // XP goes to the trader itself, and any level-up is announced to this buyer.
        stock.used[i]++;
        if (stock.addXp(Stock.xpFor(price))) levelledUp(trader, stock, null, p);
        // The catalogue stack, unmarked, since it belongs to the player, not a village.
        give(p, lot.stack());
        p.serverLevel().playSound(null, trader.blockPosition(),
                trader instanceof WanderingTrader ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 1f, 1f);
        Log.info("Supplies: " + p.getGameProfile().getName() + " bought " + lot.describe()
                + " for " + price + " emerald(s) for themselves");
        return "Bought " + lot.describe() + ": it's in your inventory.";
    }

    /** Hands a paid lot over: into {@code mgr}'s Storage, what doesn't fit to the buyer, and
     *  from there at their feet. */
    static String deliver(ServerPlayer player, Entity trader, VillageManager mgr,
                          Stock stock, int i, int price) {
        // Callers take the payment first; this counts the sale, adds XP, and stores the goods, so
        // it must run only after a successful payment.
        ServerLevel level = player.serverLevel();
        // The lot is sized now for this village, so standing changes since the page was drawn
        // apply.
        ItemStack bought = stock.stack(i, mgr);
        String what = stock.describe(i, mgr);
        stock.used[i]++;
        MerchantLedger.bought(mgr, trader, bought, price);
        // XP is added before storing; a level-up is announced before the receipt is returned.
        if (stock.addXp(mgr, player, Stock.xpFor(price))) levelledUp(trader, stock, mgr, player);
        ItemStack left = VillageStock.put(level, mgr, bought);
        int stored = bought.getCount() - left.getCount();
        if (!left.isEmpty()) give(player, VillageItemOwnership.produce(left, mgr));
        level.playSound(null, trader.blockPosition(),
                trader instanceof WanderingTrader ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 1f, 1f);
        Log.info("Supplies: " + player.getGameProfile().getName() + " bought " + what
                + " for " + price + " emerald(s) for " + VillageAudience.inName(mgr));
        return "Bought " + what + (left.isEmpty()
                ? ": it's in Storage."
                : stored > 0
                        ? ": " + stored + " in Storage, " + left.getCount() + " given to you (Storage is full)."
                        : ": Storage is full, so it's in your inventory.");
    }

    /**
     * Announces a trader's level-up: tracked standing has its own announcement, otherwise
     * particles, a sound and a message naming the new lots and discount.
     */
    static void levelledUp(Entity trader, Stock stock, VillageManager mgr, ServerPlayer buyer) {
        // Village standing announces its own level-ups.
        if (stock.rep(mgr)) {
            MerchantRep.levelledUp(trader, mgr, buyer);
            return;
        }
        if (!(trader.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                trader.getX(), trader.getY() + 1.6, trader.getZ(), 12, 0.5, 0.5, 0.5, 0.0);
        level.playSound(null, trader.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1f, 1f);
        int more = 0;
        // Counts all lots at the new level in this stock, sold out or not.
        for (int i = 0; i < stock.lots.size(); i++) if (stock.lots.get(i).level() == stock.level()) more++;
        // Example: reaching level 3 with a discount step of 5 and two level 3 lots reads "The
        // Merchant is now a Journeyman: 2 more supplies to sell, and 10% off everything."
        Component msg = Component.literal("The " + traderName(trader) + " is now "
                + aOrAn(LEVEL_NAMES[stock.level() - 1]) + " " + LEVEL_NAMES[stock.level() - 1] + ": "
                + (more > 0 ? more + " more supplies to sell, " : "") + "and "
                + Config.SUPPLY_DISCOUNT.get() * (stock.level() - 1) + "% off everything.")
                .withStyle(ChatFormatting.GOLD);
        // A player's purchase tells only that player; a Tradesman purchase, with no buyer, tells
        // every player within 32 blocks (1024 is 32 squared).
        if (buyer != null) {
            buyer.sendSystemMessage(msg);
        } else {
            for (ServerPlayer p : level.players()) if (p.distanceToSqr(trader) < 1024) p.sendSystemMessage(msg);
        }
        Log.info("Supplies: a " + traderName(trader) + " reached " + LEVEL_NAMES[stock.level() - 1]);
    }

    /**
     * Picks the article from the first letter only, so "Apprentice" and "Expert" get "an".
     */
    private static String aOrAn(String w) {
        return "AEIOU".indexOf(w.charAt(0)) >= 0 ? "an" : "a";
    }

    /**
     * Empty stacks are ignored; Inventory.add shrinks the stack by what fits, and the rest is
     * dropped at the player.
     */
    private static void give(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        if (!p.getInventory().add(s)) p.drop(s, false);
    }

    // --- Tradesman: buying from visiting traders for the village -----------------

    /** Per Tradesman: the current supply trip and when to look for one again. */
    private static final class Buyer {
        /**
         * The running trip, or null between trips.
         */
        IdleBuilder.Job job;
        /**
         * Game time before which no new trip is planned.
         */
        long cooldownUntil;
        /**
         * Game time of the last planning check, used to throttle plan calls.
         */
        long checkedAt;
        /**
         * Cached result of that check; tradesmanTick needs it true to start a trip.
         */
        boolean wants;
    }

    private static final Map<UUID, Buyer> buyers = new HashMap<>();

    /** Whether each Tradesman has work of its own: that always goes first. */
    private static final Map<UUID, Boolean> ownWork = new HashMap<>();

    static final String ME_BUY_ROW = "ttme_buy_supplies";

    /**
     * Says whether this Tradesman should take up a supply trip. It records the own-work flag for
     * tradesmanTick, then answers from the running trip, the cooldown, or a plan made at most
     * every 100 ticks. Example: checked at tick 1000, a call at 1050 returns the cached answer and
     * one at 1100 plans again.
     */
    public static boolean tradesmanWants(Activity.Context ctx, boolean own) {
        try {
            ownWork.put(ctx.npc().getUUID(), own);
            // Own work always wins: nothing is planned while it exists.
            if (own) return false;
            Buyer b = buyers.computeIfAbsent(ctx.npc().getUUID(), k -> new Buyer());
            if (b.job != null) return true;
            long now = ctx.level().getGameTime();
            if (now < b.cooldownUntil) return false;
            if (now - b.checkedAt < 100L) return b.wants;
            b.checkedAt = now;
            b.wants = plan(ctx) != null;
            return b.wants;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static int tickCount;

    /**
     * Advances a running trip, or starts one when idle and wanted; returns null when no trip is
     * involved.
     */
    public static Activity.Status tradesmanTick(Activity.Context ctx, boolean idle) {
        try {
            Buyer b = buyers.get(ctx.npc().getUUID());
            if (b == null) return null;
            if (b.job != null) {
                IdleBuilder.Res r;
                try {
                    r = b.job.tick(ctx);
                } catch (RuntimeException e) {
                    Log.info("Tradesman supply trip failed: " + e);
                    r = IdleBuilder.Res.FAIL;
                }
                // Any result but RUN ends the trip, FAIL included; whatever is carried is banked
                // and the next trip waits 1200 ticks.
                if (r == IdleBuilder.Res.RUN) return Activity.Status.RUNNING;
                bank(ctx, b.job);
                b.job = null;
                b.cooldownUntil = ctx.level().getGameTime() + 1200L;
                return Activity.Status.DONE;
            }
            // Only when idle and without work of its own.
            if (!idle || Boolean.TRUE.equals(ownWork.get(ctx.npc().getUUID())) || !b.wants) return null;
            // Planned again because stock, budget or traders may have changed since the check;
            // wants is cleared either way so the next start needs a fresh check.
            IdleBuilder.Job job = plan(ctx);
            b.wants = false;
            if (job == null) {
                b.cooldownUntil = ctx.level().getGameTime() + 1200L;
                return null;
            }
            b.job = job;
            diary(ctx, "TRADESMAN supply trip: " + job.what);
            return Activity.Status.RUNNING;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Interrupts a trip: each step is stopped, carried items are banked, and the cooldown is 600
     * ticks, shorter than after a finished trip.
     */
    public static void tradesmanStop(Activity.Context ctx) {
        try {
            Buyer b = buyers.get(ctx.npc().getUUID());
            if (b == null || b.job == null) return;
            for (IdleBuilder.Step s : b.job.steps) s.stop(ctx);
            bank(ctx, b.job);
            b.job = null;
            b.cooldownUntil = ctx.level().getGameTime() + 600L;
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Puts everything the trip carries into Storage, emeralds included; what doesn't fit
     *  is dropped. */
    private static void bank(Activity.Context ctx, IdleBuilder.Job job) {
        // drain empties what the trip carries; what Storage refuses is dropped at the Tradesman.
        for (ItemStack s : job.carried.drain(ctx.npc())) {
            if (s.isEmpty()) continue;
            ItemStack left = VillageStock.put(ctx.level(), ctx.mgr(), s);
            if (!left.isEmpty()) ctx.npc().spawnAtLocation(left);
        }
    }

    /** Lots that are food, bought first when the village runs low. */
    static boolean edible(Lot l) {
        // Food is judged by the item's food component.
        return l.item().components().has(DataComponents.FOOD);
    }

    /**
     * A supply trip for this Tradesman: the village's spare emeralds, spent on lots from the
     * first trader in the village with something affordable. Null when there is nothing to do.
     */
    private static IdleBuilder.Job plan(Activity.Context ctx) {
        // Both the supplies switch and the Tradesman permission must be on.
        if (!Config.on(Config.SUPPLIES_ON) || !Config.on(Config.SUPPLY_TRADESMAN)) return null;
        ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        // MenuExpander's per-Tradesman setting when present, else the village-wide switch
        // from /village supplies tradesman.
        Boolean own = menuExpanderBuys(ctx.npc());
        // When the settings row exists its value decides; otherwise the village must be in the
        // saved switch set.
        if (own != null ? !own : !Data.get(level.getServer()).tradesman.contains(mgr.getVillageId())) return null;
        // The Tradesman's own work switch, when it has one.
        try {
            if (!ProfessionSettings.of(ctx.npc(), TradesmanSettingsSchema.SCHEMA).getBool("work_enabled")) {
                return null;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        BlockPos door = VillageStock.door(mgr);
        // Needs a Storage door and a loaded Storage, since the trip starts and ends there.
        if (door == null || !VillageStock.loaded(level, mgr)) return null;

        // Spend only what is above the emeralds kept back.
        int budget = VillageStock.countOwn(level, mgr, Items.EMERALD)
                - MenuExpanderBridge.rowInt(ctx.npc(), "additions.keep_emeralds", Config.SUPPLY_KEEP.get());
        // Example: 50 village emeralds in Storage with 20 kept back gives a budget of 30; 20 or
        // fewer plans nothing.
        if (budget <= 0) return null;

        UUID village = mgr.getVillageId();
        // The per-trader cap is the smaller of the server's value and the Tradesman's row.
        int max = Math.min(Config.SUPPLY_TRADESMAN_LOTS.get(),
                MenuExpanderBridge.rowInt(ctx.npc(), "additions.lots_per_trader", Config.SUPPLY_TRADESMAN_LOTS.get()));
        // While stored food is low, food lots come first.
        boolean hungry = HungerAlerts.storedFood(mgr)
                < LowStock.foodPer(mgr) * Math.max(1, mgr.getVillagers().size());
        // Traders are tried in turn; the first with an affordable pick gets the trip.
        for (Entity trader : tradersIn(level, mgr)) {
            if (asleep(trader)) continue;
            Stock stock = stock(trader);
            int already = stock.tradesmanBought.getOrDefault(village, 0);
            // tradesmanBought counts this village's Tradesman lots from this trader; reaching the
            // cap skips the trader.
            if (already >= max) continue;
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < stock.lots.size(); i++) order.add(i);
            // A new random order each plan, drawn from the level's random source.
            Collections.shuffle(order, new Random(level.random.nextLong()));
            // List.sort is stable, so moving food first keeps the random order within the food and
            // non-food groups.
            if (hungry) order.sort(Comparator.comparingInt(
                    i -> edible(stock.lots.get(i)) ? 0 : 1)); // stable: the shuffle orders the rest
            List<Integer> picks = new ArrayList<>();
            int spend = 0;
            // Greedy within budget: a lot too dear is skipped and cheaper ones are still tried.
            // Example: budget 30 with prices 20, 15, 8 picks 20, skips 15, then picks 8 for a
            // spend of 28.
            for (int i : order) {
                if (picks.size() + already >= max) break;
                // No player is passed, so only village-level unlocks count.
                if (!stock.unlocked(i, mgr, null)) continue;
                if (stock.left(i) <= 0) continue;
                // Village price without any personal discount, the same price trip charges.
                if (spend + stock.price(i, mgr) > budget) continue;
                // Skip lots above the Tradesman's price limit.
                if (stock.price(i, mgr) > Config.SUPPLY_TRADESMAN_PRICE.get()) continue;
                picks.add(i);
                spend += stock.price(i, mgr);
            }
            if (picks.isEmpty()) continue;
            return trip(ctx, door, trader, stock, picks, spend);
        }
        return null;
    }

    /**
     * A trip in three steps: walk to the Storage door and take the planned emeralds, follow the
     * trader and buy, then walk back and bank everything carried.
     */
    private static IdleBuilder.Job trip(Activity.Context ctx, BlockPos door, Entity trader,
                                        Stock stock, List<Integer> picks, int spend) {
        ServerLevel level = ctx.level();
        VillageManager mgr = ctx.mgr();
        String name = traderName(trader);
        IdleBuilder.Job job = new IdleBuilder.Job("buying " + picks.size()
                + " supply lot(s) from the " + name + " for up to " + spend + " emerald(s)");
        // Called when walking fails, so the diary notes the return.
        job.walkFailed = c -> diary(c, "TRADESMAN supply trip: couldn't get there, coming back");
        job.walk(door, 2.5).act(c -> {
            // takeOwn may give fewer than spend; the buying step then skips picks the carried
            // emeralds cannot pay.
            ItemStack em = VillageStock.takeOwn(level, mgr, Items.EMERALD, spend);
            if (!em.isEmpty()) job.add(em);
            // With no emeralds taken the step fails, ending the trip.
            return !em.isEmpty(); // no emeralds, no trip
        });
        // The target is the trader's position while it is alive in this level, else null.
        job.follow(() -> trader.isAlive() && trader.level() == level
                        ? trader.blockPosition() : null, 3.0)
                .act(c -> {
                    c.npc().getLookControl().setLookAt(trader, 30f, 30f);
                    int bought = 0;
                    for (int i : picks) {
                        int price = stock.price(i, mgr);
                        // Checked again at the trader, since the stock is shared and may have sold
                        // out while walking.
                        if (stock.left(i) <= 0 || job.carrying(Items.EMERALD) < price) continue;
                        // One emerald is used per call, so the price is paid in single emeralds.
                        for (int n = 0; n < price; n++) job.use(Items.EMERALD);
                        String what = stock.describe(i, mgr);
                        // Carried home marked as the village's.
                        ItemStack lotStack = stock.stack(i, mgr);
                        // The carried copy is marked as the village's; the unmarked stack goes to
                        // the ledger.
                        job.add(VillageItemOwnership.produce(lotStack.copy(), mgr));
                        MerchantLedger.bought(mgr, trader, lotStack, price);
                        stock.used[i]++;
                        // Counted per lot, which caps later plans through already.
                        stock.tradesmanBought.merge(mgr.getVillageId(), 1, Integer::sum);
                        diary(c, "TRADESMAN bought " + what + " for " + price + " emerald(s) from the " + name);
                        Log.info("Supplies: " + VillageAudience.name(mgr) + "'s Tradesman bought " + what
                                + " for " + price + " emerald(s)");
                        // No buyer here, so a level-up is announced to nearby players.
                        if (stock.addXp(mgr, null, Stock.xpFor(price))) levelledUp(trader, stock, mgr, null);
                        bought++;
                    }
                    if (bought > 0) {
                        level.playSound(null, trader.blockPosition(),
                                trader instanceof WanderingTrader
                                        ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.VILLAGER_YES,
                                SoundSource.NEUTRAL, 1f, 1f);
                    }
                    // True even when nothing was bought, so the walk back still returns the
                    // emeralds to Storage.
                    return true;
                });
        job.walk(door, 2.5).act(c -> {
            // Everything carried goes into Storage, leftover emeralds too.
            int stacks = 0;
            // Counted before bank drains the load, to know whether supplies, not just emeralds,
            // were stored.
            for (Item k : job.carried.kinds(c.npc())) {
                if (k != Items.EMERALD) stacks++;
            }
            bank(c, job);
            if (stacks > 0) diary(c, "TRADESMAN put the supplies in Storage");
            return true;
        });
        return job;
    }

    /**
     * Each diary line starts with the villager diary timestamp; a diary failure never stops a
     * trip.
     */
    private static void diary(Activity.Context ctx, String line) {
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + line);
        } catch (RuntimeException ignored) {
        }
    }

    /** Every minute: forget traders nobody has seen for a game day. */
    static void tick(MinecraftServer s) {
        // tickCount counts calls, so pruning runs once every 1200 calls and not at all while no
        // stock exists.
        if (++tickCount % 1200 != 0 || stocks.isEmpty()) return;
        long now = s.overworld().getGameTime();
        // Drops stocks unseen for more than 24000 ticks, and any stamped later than now, which
        // happens when game time is set back.
        stocks.values().removeIf(st -> now - st.seen > 24_000L || now < st.seen);
        if (hinted.size() > 2000) hinted.clear(); // keep the hint set bounded
    }

    // --- MenuExpander: the Tradesman settings row ---

    /** True when the Tradesman settings have the "buy supplies" row. */
    static boolean menuExpanderRow() {
        // Any failure reading the schema counts as the row being absent.
        try {
            return TradesmanSettingsSchema.SCHEMA.findRow(ME_BUY_ROW).isPresent();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Null when the row is absent or can't be read: the caller then falls back to the
     *  village-wide switch written by /village supplies tradesman. */
    static Boolean menuExpanderBuys(NpcEntity npc) {
        // Null, not false, when the row is absent, so the caller can tell no setting from a
        // setting of off.
        if (!menuExpanderRow()) return null;
        try {
            return ProfessionSettings.of(npc, TradesmanSettingsSchema.SCHEMA)
                    .getBool(ME_BUY_ROW);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Only living puppets with the Tradesman profession; villagers with no puppet are skipped.
     */
    private static List<NpcEntity> tradesmen(VillageManager mgr) {
        List<NpcEntity> list = new ArrayList<>();
        for (VillagerModel model : mgr.getVillagers()) {
            NpcEntity npc = model.puppet();
            if (npc != null && npc.isAlive() && npc.getProfession() == Profession.TRADESMAN) list.add(npc);
        }
        return list;
    }

    // --- persistence ------------------------------------------------------------

    /** Which villages' Tradesmen buy supplies (the village-wide switch). */
    public static final class Data extends SavedData {
        /**
         * Village ids whose Tradesmen may buy; set by the command and read by plan and info.
         */
        final Set<UUID> tradesman = new HashSet<>();

        /**
         * Kept in the overworld's data storage under a fixed name, so one set serves every level.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null),
                            "zentetra_additions_supplies");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            // Saved as a list of UUID strings.
            ListTag list = new ListTag();
            for (UUID id : tradesman) list.add(StringTag.valueOf(id.toString()));
            tag.put("tradesman_buys", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider r) {
            Data d = new Data();
            // 8 is the NBT string tag type, so only string entries are read; an invalid UUID is
            // skipped instead of failing the load.
            for (Tag t : tag.getList("tradesman_buys", 8)) {
                try { d.tradesman.add(UUID.fromString(t.getAsString())); } catch (IllegalArgumentException ignored) { }
            }
            return d;
        }
    }

    // --- command ----------------------------------------------------------------

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Both /village supplies and /village supplies tradesman show info; adding on or off sets
        // the switch. The whole branch is hidden while supplies are off.
        d.register(Commands.literal("village")
                .then(Commands.literal("supplies").requires(s -> Config.on(Config.SUPPLIES_ON))
                        .executes(c -> info(c.getSource().getPlayerOrException()))
                        .then(Commands.literal("tradesman")
                                .executes(c -> info(c.getSource().getPlayerOrException()))
                                .then(Commands.argument("on_or_off", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("on", "off"), b))
                                        .executes(c -> setTradesman(c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "on_or_off")))))));
    }

    /**
     * Prints the village's supply status, the Tradesman switch with a clickable toggle, Storage
     * emeralds and each trader's unlocked lots.
     */
    private static int info(ServerPlayer p) {
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = p.serverLevel();
        String name = VillageAudience.inName(mgr);
        p.sendSystemMessage(Component.literal("Supplies for " + name).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        p.sendSystemMessage(Component.literal("Sneak + right-click a Wandering Trader or the Merchant "
                + "in the village with an empty hand. Pay with " + name + "'s emeralds; "
                + "what you buy goes straight into its Storage.").withStyle(ChatFormatting.GRAY));

        // With MenuExpander, each Tradesman's own setting decides; without it, the
        // village-wide switch.
        boolean onVillage = Data.get(p.server).tradesman.contains(mgr.getVillageId());
        String state;
        // With the settings row, the status counts Tradesmen whose own setting is on, and the
        // village counts as on when at least one is.
        if (menuExpanderRow()) {
            List<NpcEntity> all = tradesmen(mgr);
            int buying = 0;
            for (NpcEntity npc : all) if (Boolean.TRUE.equals(menuExpanderBuys(npc))) buying++;
            onVillage = buying > 0;
            state = !Config.on(Config.SUPPLY_TRADESMAN)
                    ? "not allowed on this server"
                    : buying + " of " + all.size() + " Tradesmen (\"Buy supplies from traders\" "
                            + "on each Tradesman's settings page" + (onVillage
                                    ? ", keeping the last " + Config.SUPPLY_KEEP.get() + " emeralds)" : ")");
        } else {
            state = !Config.on(Config.SUPPLY_TRADESMAN)
                    ? "not allowed on this server"
                    : onVillage ? "ON (keeps the last " + Config.SUPPLY_KEEP.get() + " emeralds)" : "OFF";
        }
        // A final copy, since the click-event lambda below needs an effectively final value.
        boolean on = onVillage;
        p.sendSystemMessage(Component.literal("Tradesman buys supplies: " + state)
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.YELLOW)
                .append(Component.literal(on ? "  [turn off]" : "  [turn on]")
                        .withStyle(st1 -> st1.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/village supplies tradesman " + (on ? "off" : "on"))))));
        // Only emeralds owned by this village in Storage are counted.
        p.sendSystemMessage(Component.literal("Village emeralds in Storage: "
                + VillageStock.countOwn(level, mgr, Items.EMERALD)).withStyle(ChatFormatting.GRAY));

        List<Entity> traders = tradersIn(level, mgr);
        if (traders.isEmpty()) {
            p.sendSystemMessage(Component.literal("No trader is in the village right now.")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Lists unlocked lots with this player's price and uses left; locked lots are only
        // counted.
        for (Entity t : traders) {
            Stock st = stock(t);
            StringBuilder sb = new StringBuilder();
            int locked = 0;
            for (int i = 0; i < st.lots.size(); i++) {
                if (!st.unlocked(i, mgr, p)) { locked++; continue; }
                if (sb.length() > 0) sb.append(", ");
                sb.append(st.describe(i, mgr)).append(" for ").append(st.price(i, mgr, p))
                        .append(" (").append(st.left(i)).append(" left)");
            }
            p.sendSystemMessage(Component.literal(traderName(t) + " (" + st.levelName(mgr) + ") at "
                    + t.blockPosition().toShortString() + ": "
                    + (sb.length() == 0 ? "nothing" : sb)
                    + (locked > 0 ? "; " + locked + " more as it levels up" : ""))
                    .withStyle(ChatFormatting.WHITE));
        }
        return 1;
    }

    /** {@code /village supplies tradesman <on|off>}: sets the village-wide switch and, with
     *  MenuExpander, "Buy supplies from traders" on each of the village's Tradesmen. */
    private static int setTradesman(ServerPlayer p, String value) {
        // Accepts on or off in any case; anything else returns 0 without changes.
        boolean on;
        if (value.equalsIgnoreCase("on")) on = true;
        else if (value.equalsIgnoreCase("off")) on = false;
        else {
            p.sendSystemMessage(Component.literal("Use on or off.").withStyle(ChatFormatting.RED));
            return 0;
        }
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Only players allowed to manage the village may change the switch.
        if (!VillagerPanels.mayManage(p, mgr)) {
            p.sendSystemMessage(Component.literal(VillagerPanels.whyNot(mgr)).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Turning off is always allowed; only turning on needs the server's permission.
        if (on && !Config.on(Config.SUPPLY_TRADESMAN)) {
            p.sendSystemMessage(Component.literal(
                    "This server doesn't allow Tradesmen to buy supplies ([supplies] tradesman_allowed).")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        Data data = Data.get(p.server);
        if (on) data.tradesman.add(mgr.getVillageId()); else data.tradesman.remove(mgr.getVillageId());
        // Marks the data dirty so the change is written on the next save.
        data.setDirty();
        // With MenuExpander, set each Tradesman's own setting too.
        if (menuExpanderRow()) {
            // Counts only Tradesmen whose setting was written; failures keep their current value.
            int n = 0;
            for (NpcEntity npc : tradesmen(mgr)) {
                try {
                    ProfessionSettings.of(npc, TradesmanSettingsSchema.SCHEMA)
                            .setBool(ME_BUY_ROW, on);
                    n++;
                } catch (RuntimeException | LinkageError ignored) {
                    // a Tradesman without merged settings keeps its panel's default
                }
            }
            // The message says Tradesman for exactly one and Tradesmen otherwise.
            p.sendSystemMessage(Component.literal("Set \"Buy supplies from traders\" " + (on ? "on" : "off")
                    + " for " + n + " Tradesm" + (n == 1 ? "an" : "en")
                    + ". You can change each one on its own settings page.").withStyle(ChatFormatting.GREEN));
            Log.info("Supplies: " + p.getGameProfile().getName() + " turned buying "
                    + (on ? "on" : "off") + " for " + n + " Tradesmen of " + VillageAudience.inName(mgr));
            return 1;
        }
        p.sendSystemMessage(Component.literal(on
                ? VillageAudience.startName(mgr) + "'s Tradesman will now buy supplies from visiting traders "
                        + "with the village's emeralds (keeping the last " + Config.SUPPLY_KEEP.get()
                        + ") and carry them into Storage."
                : VillageAudience.startName(mgr) + "'s Tradesman won't buy supplies any more.")
                .withStyle(ChatFormatting.GREEN));
        Log.info("Supplies: " + p.getGameProfile().getName() + " turned Tradesman buying "
                + (on ? "on" : "off") + " for " + VillageAudience.inName(mgr));
        return 1;
    }

    /**
     * Private: all members are static.
     */
    private SupplyTrade() {
    }
}
