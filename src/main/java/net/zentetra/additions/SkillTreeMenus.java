/*
 * Builds the read-only skill tree data shown for one worker in the Skills tab, as SkillTreeSource
 * records: milestones with their unlocks, plus stat rows. tree() first checks the master switch
 * and the per-profession switch, then dispatches to one builder method per profession. The
 * Lumberjack, Farmer and Miner trees are built without the worker's level and pass -1. The
 * Tradesman and Builder trees take the worker's level and experience, and return null when that
 * level is 0 or below. Descriptions read the current Config values each time a tree is built, so
 * the text follows config changes.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.List;

import net.zentetra.menuexpander.api.SkillTreeSource;

/** Describes each worker's skill tree to the Menu Expander "Skills" tab. */
final class SkillTreeMenus {

    /** One milestone with a single unlock; the icon is a vanilla item id. */
    private static SkillTreeSource.Milestone node(int at, String label, String icon, String effect) {
        // The same vanilla icon is used for the milestone and for its single unlock, and the label
        // is repeated as the unlock title.
        return new SkillTreeSource.Milestone(at, label, "minecraft:" + icon,
                List.of(new SkillTreeSource.Unlock("minecraft:" + icon, label, effect)));
    }

    /** The tree for one worker - or null when skills are switched off, this profession's tree is off, or the
     *  profession has no tree. */
    static SkillTreeSource.Tree tree(NpcEntity npc, Profession p) {
        // A null worker or profession gives null, the same as having skills switched off.
        if (npc == null || p == null || !Config.on(Config.SKILLS_ON)) return null;
        // Professions without a case fall to default and get no tree.
        return switch (p) {
            case LUMBERJACK -> Config.on(Config.SKILLS_LUMBERJACK) ? lumberjack() : null;
            case FARMER -> Config.on(Config.SKILLS_FARMER) ? farmer() : null;
            case MINER -> Config.on(Config.SKILLS_MINER) ? miner() : null;
            case TRADESMAN -> Config.on(Config.SKILLS_TRADESMAN)
                    ? tradesman(SkillTrees.level(npc, SkillTrees.Tree.TRADESMAN), npc) : null;
            case BUILDER -> Config.on(Config.SKILLS_BUILDER)
                    ? builder(SkillTrees.level(npc, SkillTrees.Tree.BUILDER), npc) : null;
            default -> null;
        };
    }

    private static SkillTreeSource.Tree lumberjack() {
        // Fixed text only; the charcoal milestone embeds the current fuel floor and reserve from
        // Config, which are the values charcoalBurner compares against.
        return new SkillTreeSource.Tree(-1, List.of(
                node(25, "Double Chop", "iron_axe",
                        "20% chance a swing takes two logs at once, so trees come down faster."),
                node(50, "Keen Edge", "grindstone",
                        "Its axe wears half as fast."),
                node(75, "Charcoal Burner", "charcoal",
                        "At drop-off, spare logs become charcoal while Storage has under "
                        + Config.LUMBER_CHARCOAL_BELOW.get() + " coal and charcoal. The village always keeps "
                        + Config.LUMBER_CHARCOAL_RESERVE.get() + " logs."),
                node(100, "Timber!", "dark_oak_log",
                        "2x2 trees fell at the same pace per log as small ones.")
        ), List.of());
    }

    private static SkillTreeSource.Tree farmer() {
        // The 10% and 2% figures in these texts are the same chances that greenThumb and
        // afterHarvest roll, and the one-in-three seed chance is nextInt(3).
        return new SkillTreeSource.Tree(-1, List.of(
                node(25, "Green Thumb", "bone_meal",
                        "10% chance a crop it plants starts one growth stage ahead."),
                node(50, "Seed Saver", "wheat_seeds",
                        "1 wheat or beetroot harvest in 3 gives an extra seed, carried to Storage."),
                node(75, "Wide Rows", "iron_hoe",
                        "A harvest also takes one ripe crop of the same kind beside it in the row."),
                node(100, "Golden Harvest", "golden_carrot",
                        "2% of carrot harvests give a golden carrot, and melons a glistering melon slice.")
        ), List.of());
    }

    private static SkillTreeSource.Tree miner() {
        List<SkillTreeSource.Stat> stats = new ArrayList<>();
        // The gravel and flint rows appear only when that perk is on, and their 2 to 6 and 1 to 3
        // percent ranges are the 0.02..0.06 and 0.01..0.03 end points passed to SkillTrees.lerp,
        // written as percents.
        if (Config.on(Config.MINER_GRAVEL_FLINT)) {
            stats.add(new SkillTreeSource.Stat("Gravel from rock", "Chance per block of plain rock dug",
                    2, 6, "%.0f%%", 1));
            stats.add(new SkillTreeSource.Stat("Flint from rock", "Chance per block of plain rock dug",
                    1, 3, "%.0f%%", 1));
        }
        int torch = Config.MINER_TORCH_SAVE.get();
        // The torch row gives the same start and end value because the chance is a flat config
        // percent, not tied to level.
        if (torch > 0) stats.add(new SkillTreeSource.Stat("Torch kept",
                "Chance to keep a torch it places in the mine (every Miner)", torch, torch, "%.0f%%", 1));
        return new SkillTreeSource.Tree(-1, List.of(
                node(25, "Pack Mule", "chest",
                        "Walks 15% faster at work: trips to and from Storage and the mine."),
                node(50, "Tough Hide", "iron_chestplate",
                        "Monsters deal it half damage underground.")
        ), stats);
    }

    private static SkillTreeSource.Tree tradesman(int level, NpcEntity npc) {
        // A level of 0 or below hides the tree completely, and in that case tree() also returns
        // null.
        if (level <= 0) return null;
        List<SkillTreeSource.Milestone> rungs = new ArrayList<>();
        // The level-1 rung is built directly because it carries three unlocks; node() only makes
        // single-unlock milestones.
        rungs.add(new SkillTreeSource.Milestone(1, "Market stall", "minecraft:emerald", List.of(
                new SkillTreeSource.Unlock("minecraft:emerald", "Market stall",
                        "Sells the village's spare goods to visiting Merchants."),
                new SkillTreeSource.Unlock("minecraft:gold_ingot", "Never at a loss",
                        "Stops selling an item for the visit once the Merchant offers less than its "
                      + "normal price."),
                new SkillTreeSource.Unlock("minecraft:experience_bottle", "Experience",
                        xpLine(npc, SkillTrees.Tree.TRADESMAN,
                                "0.5 per item sold (up to 40 items a day) and 2 per emerald earned"))
        )));
        rungs.add(node(25, "Reads the market", "spyglass",
                "Sells what the village has most spare of first: 1,000 logs before 3 diamonds."));
        rungs.add(node(50, "Regular customer", "bell",
                "Merchants visit a quarter more often, and the Black Market Dealer a quarter sooner."));
        rungs.add(node(75, "Bulk deals", "barrel",
                "Once a visit, the Merchant buys a full lot past what its purse allows."));
        rungs.add(node(100, "Master Trader", "emerald_block",
                "The village buys supplies 20% cheaper from Merchants, Wandering Traders and the "
              + "Black Market Dealer."));
        // Each Stat row gives a label, a description, values at the two ends, a format string and
        // a final number.
        return new SkillTreeSource.Tree(level, rungs, List.of(
                new SkillTreeSource.Stat("Sale price",
                        "Share of the Merchant's live price it gets (never below the normal price)",
                        100, 120, "%.0f%%", 1),
                new SkillTreeSource.Stat("Lots per haul", "Lots it fetches from Storage in one trip",
                        16, 64, "%.0f", 1),
                new SkillTreeSource.Stat("Time per sales line", "How long each line of the sales talk takes",
                        2, 1.2, "%.1f s", 1),
                new SkillTreeSource.Stat("Merchant patience", "How much longer a Merchant stays in the village",
                        0, 50, "+%.0f%%", 1),
                new SkillTreeSource.Stat("Extra emerald", "Chance a sale pays one more emerald",
                        0, 20, "%.0f%%", 1)
        ));
    }

    private static SkillTreeSource.Tree builder(int level, NpcEntity npc) {
        // Same level-0 rule as the Tradesman tree.
        if (level <= 0) return null;
        List<SkillTreeSource.Milestone> rungs = new ArrayList<>();
        rungs.add(new SkillTreeSource.Milestone(1, "Building orders", "minecraft:bricks", List.of(
                new SkillTreeSource.Unlock("minecraft:bricks", "Building orders",
                        "Builds orders and inspects the village's buildings."),
                new SkillTreeSource.Unlock("minecraft:chest", "Salvager",
                        "Blocks it breaks that don't fit in its pack go to Storage instead of the ground."),
                new SkillTreeSource.Unlock("minecraft:experience_bottle", "Experience",
                        xpLine(npc, SkillTrees.Tree.BUILDER,
                                "0.5 per block placed or made, 1 per building inspected (up to 10 a day)"))
        )));
        rungs.add(node(25, "Thrifty", "brick",
                "Some placed blocks cost nothing (see Thrifty chance)."));
        rungs.add(node(50, "Carpenter", "oak_stairs",
                "Make Missing Blocks gets one extra slab, stair or pane for each craft."));
        // The 25% here is the 0.75 factor that blockTicks applies once studied() returns true.
        rungs.add(node(75, "Quick Study", "writable_book",
                "A blueprint it has finished before goes 25% faster."));
        rungs.add(node(100, "Master Mason", "bricks",
                "Make Missing Blocks makes half again: 64 crafted or smelted blocks come out as 96."));
        // Thrifty chance passes 25 as its last argument, where every other row passes 1.
        return new SkillTreeSource.Tree(level, rungs, List.of(
                new SkillTreeSource.Stat("Time per block", "How long it takes to place each block",
                        1.0, 0.6, "%.1f s", 1),
                new SkillTreeSource.Stat("Blocks per fetch", "Blocks it brings from Storage in one trip",
                        64, 128, "%.0f", 1),
                new SkillTreeSource.Stat("Thrifty chance", "Chance a placed block costs nothing",
                        10, 20, "%.0f%%", 25),
                new SkillTreeSource.Stat("Crafting speed", "Make Missing Blocks",
                        1.0, 1.25, "%.2fx", 1),
                new SkillTreeSource.Stat("Reach", "How far it can place blocks from where it stands",
                        5.0, 7.0, "%.1f blocks", 1)
        ));
    }

    /**
     * Builds the experience line from the stored experience total. The level comes from levelFor,
     * and the amount still needed is xpFor(lvl + 1) minus current experience, rounded. If xp is
     * 120.4, the level is 3 and xpFor(4) is 150, the line reads "120 of 4,000 experience. 30 more
     * to level 4."
     */
    private static String xpLine(NpcEntity npc, SkillTrees.Tree t, String earns) {
        float xp = SkillTrees.xp(npc, t);
        int lvl = SkillTrees.levelFor(xp);
        // At level 100 there is no next threshold to look up, so a fixed sentence replaces it.
        String next = lvl >= SkillTrees.MAX_LEVEL ? "Level 100 reached."
                : Math.round(SkillTrees.xpFor(lvl + 1) - xp) + " more to level " + (lvl + 1) + ".";
        return Math.round(xp) + " of 4,000 experience. "
                + next + " Earns " + earns + ", at most 49 a day.";
    }

    /**
     * Private constructor: only static methods, and the class is never instantiated.
     */
    private SkillTreeMenus() {}
}
