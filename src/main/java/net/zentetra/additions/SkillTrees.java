/*
 * Turns experience banked in each worker's persistent data into levels on two trees, and turns
 * those levels into effect values for the trading and building code. addXp applies a per-source
 * cap, then the daily cap, then the favourite-job multiplier, and writes the result under a
 * per-tree key prefix. It then announces every milestone the gain crossed to the worker's village.
 * level, working and bestTradesman read that experience back through levelFor. The lumberjack,
 * farmer and miner gates read levels from elsewhere and return 0 when the config is off or the
 * read fails.
 */
package net.zentetra.additions;

import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.brain.Activity;

/**
 * Two levelling trees, Tradesman and Builder, each with milestone abilities at
 * levels 25, 50, 75 and 100; effects scale between the first and last level.
 *
 * <p>Levels come from experience the worker banks by doing the matching job.
 * The experience needed grows faster toward the top, and a per-day cap limits
 * how much can be banked in one day.
 */
public final class SkillTrees {

    public enum Tree { TRADESMAN, BUILDER }

    /**
     * Used as the clamp in lerp, xpFor and levelFor, so changing it reshapes every curve and
     * effect range together.
     */
    public static final int MAX_LEVEL = 100;
    /** Experience at level 100. */
    static final float MAX_XP = 4000f;
    /** Most experience a worker banks in one day, any source. */
    static final float DAY_CAP = 49f;

    // ===== condition gates — 0 whenever off or unavailable =====

    public static int lumberjack(Activity.Context ctx) {
        // Both the master switch and this skill's own switch must be on.
        if (!Config.on(Config.SKILLS_ON) || !Config.on(Config.SKILLS_LUMBERJACK)) return 0;
        // LinkageError is caught too, so an incompatible or missing brain method reads as level 0
        // instead of failing the caller.
        try { return ctx.brain().lumberjackSkillLevel(); } catch (RuntimeException | LinkageError e) { return 0; }
    }

    public static int farmer(Activity.Context ctx) {
        if (!Config.on(Config.SKILLS_ON) || !Config.on(Config.SKILLS_FARMER)) return 0;
        try { return ctx.brain().farmerSkillLevel(); } catch (RuntimeException | LinkageError e) { return 0; }
    }

    public static int miner(Activity.Context ctx) {
        if (!Config.on(Config.SKILLS_ON) || !Config.on(Config.SKILLS_MINER)) return 0;
        try { return ctx.brain().minerSkillLevel(); } catch (RuntimeException | LinkageError e) { return 0; }
    }

    /** What {@code npc} has banked in {@code job}, or 0 (load-failed safe). */
    public static int levelOn(com.alex.test.entity.NpcEntity npc, com.alex.test.village.villagers.core.Profession job) {
        // Not config-gated here; callers such as minerOf apply the switches. The first entry whose
        // profession matches wins, and a worker with no matching entry reads 0.
        try {
            for (com.alex.test.village.villagers.core.ProfessionSkill s : npc.getProfessionSkills())
                if (s.profession() == job) return s.level();
        } catch (RuntimeException | LinkageError e) {}
        return 0;
    }

    /** Mining skill of the worker, read from their banked profession levels
     *  rather than the live brain. */
    public static int minerOf(com.alex.test.entity.NpcEntity npc) {
        // Same two-switch gate as miner(ctx), but the level comes from the entity's profession
        // skills.
        if (!Config.on(Config.SKILLS_ON) || !Config.on(Config.SKILLS_MINER)) return 0;
        return levelOn(npc, com.alex.test.village.villagers.core.Profession.MINER);
    }

    // ===== experience / on-going level =====

    public static double lerp(int level, double atFirst, double atLast) {
        // Clamps to 1..100, then interpolates linearly, so level 1 gives atFirst and level 100
        // gives atLast. For example, level 50 on 1.0..1.2 gives 1.0 + 0.2·49/99 ≈ 1.099. Level 0
        // clamps to 1, so callers that want an "off" value test level <= 0 themselves.
        int l = Math.max(1, Math.min(MAX_LEVEL, level));
        return atFirst + (atLast - atFirst) * (l - 1) / (double) (MAX_LEVEL - 1);
    }

    /** Cumulative experience a worker needs to stand at {@code level}: a soft
     *  curve, so the first stretch comes quickly and the last levels take
     *  longer. Level 1 needs 0 experience. */
    public static float xpFor(int level) {
        // p runs from 0 at level 1 to 1 at level 100. The two coefficients sum to 1, so level 100
        // needs exactly MAX_XP.
        double p = (Math.max(1, Math.min(MAX_LEVEL, level)) - 1) / (double) (MAX_LEVEL - 1);
        // Worked example: level 50 gives p ≈ 0.495, so 4000·(0.188 + 0.152) ≈ 1360 experience,
        // about a third of the top.
        return (float) (MAX_XP * (0.38 * p + 0.62 * p * p));
    }

    /** The level a worker with {@code xp} banked stands at. */
    public static int levelFor(float xp) {
        int l = 1;
        while (l < MAX_LEVEL && xp >= xpFor(l + 1)) l++;
        return l;
    }

    /**
     * Key of the sub-compound inside the entity's persistent data that holds all tree counters.
     */
    private static final String TAG = "zentetra_additions:skills";

    private static net.minecraft.nbt.CompoundTag data(com.alex.test.entity.NpcEntity npc) {
        net.minecraft.nbt.CompoundTag root = npc.getPersistentData();
        // Creates the sub-compound on first access, so writes made through the returned tag land
        // in the entity's data. Note that even a read creates it.
        if (!root.contains(TAG)) root.put(TAG, new net.minecraft.nbt.CompoundTag());
        return root.getCompound(TAG);
    }

    /** Experience the worker has banked in {@code t}. */
    public static float xp(com.alex.test.entity.NpcEntity npc, Tree t) {
        // Reads keys such as "tradesman_xp". A missing key reads 0, which levelFor maps to level
        // 1.
        try { return data(npc).getFloat(t.name().toLowerCase() + "_xp"); }
        catch (RuntimeException e) { return 0f; }
    }

    /** The worker's level in {@code t}, 0 when the tree is off or unknown. */
    public static int level(com.alex.test.entity.NpcEntity npc, Tree t) {
        // When enabled, a worker with no experience is level 1, not 0, so 0 here only ever means a
        // null worker or a tree that is switched off.
        if (npc == null || !Config.on(Config.SKILLS_ON)) return 0;
        if (t == Tree.TRADESMAN && !Config.on(Config.SKILLS_TRADESMAN)) return 0;
        if (t == Tree.BUILDER && !Config.on(Config.SKILLS_BUILDER)) return 0;
        return levelFor(xp(npc, t));
    }

    /** The worker's level in {@code t} while their current profession matches
     *  the tree, else 0. */
    public static int working(com.alex.test.entity.NpcEntity npc, Tree t) {
        if (npc == null) return 0;
        var job = t == Tree.TRADESMAN
                ? com.alex.test.village.villagers.core.Profession.TRADESMAN
                : com.alex.test.village.villagers.core.Profession.BUILDER;
        // Only a worker currently holding the matching profession gets its level; banked
        // experience in another job contributes nothing.
        return npc.getProfession() == job ? level(npc, t) : 0;
    }

    /** Bank experience for work just done. {@code kind} with {@code kindCap} caps
     *  that source of work per day too. */
    public static void addXp(com.alex.test.entity.NpcEntity npc, Tree t, float amount,
                             String kind, float kindCap) {
        // level() is 0 only when the tree is off, so no experience is banked while a tree is
        // disabled.
        if (npc == null || amount <= 0f || level(npc, t) == 0) return;
        try {
            net.minecraft.nbt.CompoundTag d = data(npc);
            // Day index from the 24000-tick Minecraft day; all counters below are keyed to it.
            long day = npc.level().getDayTime() / 24000L;
            String k = t.name().toLowerCase();
            // A fresh tag reads day 0. On day 0 no reset happens, but every counter is already 0
            // then.
            if (d.getLong(k + "_day") != day) {
                d.putLong(k + "_day", day);
                // A new day resets the daily total and the per-source allowances.
                d.putFloat(k + "_today", 0f);
                d.putFloat(k + "_items", 0f);
                d.putFloat(k + "_inspect", 0f);
            }
            if (kind != null) {
                // The source allowance is charged here, before the daily cap below trims the
                // amount.
                float used = d.getFloat(k + "_" + kind);
                float room = Math.max(0f, kindCap - used);
                // Example: kindCap 10 with 8 already used and amount 5 leaves room 2, so only 2
                // goes on.
                amount = Math.min(amount, room);
                d.putFloat(k + "_" + kind, used + amount);
            }
            float today = d.getFloat(k + "_today");
            // Daily cap on the raw amount. Example: 45 banked today plus 10 offered leaves 4 that
            // count.
            amount = Math.min(amount, Math.max(0f, DAY_CAP - today));
            // Nothing fits today, so neither the daily total nor the experience changes.
            if (amount <= 0f) return;
            // The daily total counts the amount before the favourite-job multiplier, so a
            // multiplier raises experience without using more of the cap.
            d.putFloat(k + "_today", today + amount);
            // The worker's favourite job scales what is gained.
            float gained = amount * FavouriteJob.multiplier(npc, t == Tree.TRADESMAN
                    ? com.alex.test.village.villagers.core.Profession.TRADESMAN
                    : com.alex.test.village.villagers.core.Profession.BUILDER);
            float before = d.getFloat(k + "_xp");
            // Clamped at MAX_XP, so levelFor can never pass level 100.
            float after = Math.min(MAX_XP, before + gained);
            d.putFloat(k + "_xp", after);
            // Comparing the levels before and after lets one large gain cross several milestones
            // at once.
            int lb = levelFor(before), la = levelFor(after);
            if (la > lb) levelledUp(npc, t, lb, la);
        } catch (RuntimeException e) {
            // Failures are only logged, throttled; any counters already written by that point stay
            // written.
            Log.throttled("Skill tree experience failed: " + e);
        }
    }

    /** Announce each milestone crossed between {@code from} and {@code to}. */
    private static void levelledUp(com.alex.test.entity.NpcEntity npc, Tree t, int from, int to) {
        // Checked in ascending order, so milestones crossed together are announced lowest first.
        for (int m : new int[] { 25, 50, 75, 100 }) {
            if (from < m && to >= m) {
                milestone(npc, t == Tree.TRADESMAN ? "Tradesman" : "Builder", m,
                        ability(t, m));
            }
        }
    }

    /** Announce a worker's milestone to its village and log it. */
    static void milestone(com.alex.test.entity.NpcEntity npc, String job, int level, String ability) {
        // Silent when messages are off, or for a level that ability() does not list.
        if (!Config.on(Config.SKILLS_MESSAGES) || ability == null) return;
        // Only the server side broadcasts.
        if (!(npc.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        com.alex.test.village.VillageManager mgr = villageOf(npc);
        String name = npc.getName().getString();
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component
                .literal("[Village] " + name + " the " + job
                        + " reached level " + level + ": " + ability)
                .withStyle(net.minecraft.ChatFormatting.GOLD);
        // The village broadcast needs a resolved village; the log line is written either way.
        if (mgr != null) VillageAudience.routine(sl.getServer(), mgr, msg);
        Log.info("Skill trees: " + name + " (" + job + ") reached level " + level);
    }

    /** The village manager {@code npc} belongs to, or null. */
    static com.alex.test.village.VillageManager villageOf(com.alex.test.entity.NpcEntity npc) {
        try {
            VillagerVillageLink link = npc.getVillageLink();
            // An unlinked worker, or one on a client level, has no village.
            if (link == null || !(npc.level() instanceof net.minecraft.server.level.ServerLevel level)) return null;
            return com.alex.test.village.VillageManagerRegistry.get(level.getServer()).get(link.villageId());
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    /**
     * Any tree other than TRADESMAN takes the Builder texts. Levels other than the four milestones
     * give null, which milestone() treats as nothing to announce.
     */
    static String ability(Tree t, int level) {
        if (t == Tree.TRADESMAN) return switch (level) {
            case 25 -> "Reads the market (sells what the village has most spare of first)";
            case 50 -> "Regular customer (Merchants visit a quarter more often)";
            case 75 -> "Bulk deals (once a visit, the Merchant buys a full lot past its purse)";
            case 100 -> "Master Trader (the village buys supplies 20% cheaper)";
            default -> null;
        };
        return switch (level) {
            case 25 -> "Thrifty (some placed blocks cost nothing)";
            case 50 -> "Carpenter (an extra slab, stair or pane from each craft)";
            case 75 -> "Quick Study (builds a blueprint it has built before 25% faster)";
            case 100 -> "Master Mason (half again of every block it crafts or smelts)";
            default -> null;
        };
    }

    // ===== the top level in a village, for the Trader =====

    /** Best working Tradesman level among the village's loaded workers, cached
     *  for 200 ticks. When none of its workers is loaded, the last reading is
     *  kept. */
    private record Best(long at, int level) {}
    /**
     * Keyed by village id. Entries are replaced on refresh but are never removed here.
     */
    private static final java.util.Map<java.util.UUID, Best> best = new java.util.HashMap<>();

    public static int bestTradesman(com.alex.test.village.VillageManager mgr) {
        if (mgr == null || !Config.on(Config.SKILLS_ON) || !Config.on(Config.SKILLS_TRADESMAN)) return 0;
        long now = mgr.getLevel() == null ? 0 : mgr.getLevel().getGameTime();
        Best b = best.get(mgr.getVillageId());
        // A reading younger than 200 ticks is reused. For example, one taken at tick 1000 serves
        // through tick 1199 and is recomputed at 1200.
        if (b != null && now - b.at() < 200) return b.level();
        int top = 0;
        boolean anyLoaded = false;
        try {
            for (var m : mgr.getVillagers()) {
                var npc = m.puppet();
                // A null puppet means that villager's entity is not loaded, so it cannot be read.
                if (npc == null) continue;
                anyLoaded = true;
                top = Math.max(top, working(npc, Tree.TRADESMAN));
            }
        } catch (RuntimeException e) {
            // keep what was read so far
        }
        // No loaded villager means there is nothing new to read, so the previous level is carried
        // forward instead of dropping to 0.
        if (!anyLoaded && b != null) top = b.level();
        // A fresh stamp is written even after a partial read, so that result is served for the
        // next 200 ticks.
        best.put(mgr.getVillageId(), new Best(now, top));
        return top;
    }

    // ===== the effects (1.0 / no-op whenever level is 0) =====

    /** Multiplier on what the trading loop sells for, 1.0 up to 1.2. */
    public static double salePrice(int level) {
        return level <= 0 ? 1.0 : lerp(level, 1.0, 1.2);
    }

    /** Items the trading loop carries per haul, 16 up to 64. */
    public static int fetchesPerHaul(int level) {
        // Example: level 50 gives 16 + 48·49/99 ≈ 39.8, which rounds to 40 items.
        return level <= 0 ? 16 : (int) Math.round(lerp(level, 16, 64));
    }

    /** Cadence of the farm checkout talk. */
    public static double talkPace(int level) { return level <= 0 ? 1.0 : lerp(level, 1.0, 0.6); }
    /** Hang-around time of the farm checkout talk. */
    public static double patience(int level) { return level <= 0 ? 0.0 : lerp(level, 0.0, 0.5); }
    /** Chance of one extra emerald, up to 20% at level 100. */
    public static double extraEmerald(int level) { return level <= 0 ? 0.0 : lerp(level, 0.0, 0.2); }

    // ===== Builder =====

    public static double blockPace(int level) { return level <= 0 ? 1.0 : lerp(level, 1.0, 0.6); }
    /**
     * Batch size from 64 at level 1 to 128 at level 100; 64 when the tree is off.
     */
    public static int batch(int level) { return level <= 0 ? 64 : (int) Math.round(lerp(level, 64, 128)); }

    /** Chance a placed block costs nothing: 10% at level 25, up to 20% at 100. */
    public static double thrifty(int level) { return level < 25 ? 0.0 : 0.10 + 0.10 * (level - 25) / 75.0; }

    /** Crafting multiplier, 1.0 up to 1.25. */
    public static double craftSpeed(int level) { return level <= 0 ? 1.0 : lerp(level, 1.0, 1.25); }

    /** Movement pace multiplier, 1.0 up to 1.3; 1.0 off-tree. */
    public static double footwork(int level) { return level <= 0 ? 1.0 : lerp(level, 1.0, 1.3); }

    /**
     * Adds the worker's Tradesman and Builder levels to {@code skills}, for each
     * tree that is on and that the worker either works in or has experience in.
     */
    static void browserLevels(com.alex.test.entity.NpcEntity npc,
                              java.util.Map<com.alex.test.village.villagers.core.Profession, Integer> skills) {
        // level() below already passes the switches, so each stored value is at least 1.
        if (npc == null || !Config.on(Config.SKILLS_ON)) return;
        // Having any Tradesman experience is enough, even while working another job.
        if (Config.on(Config.SKILLS_TRADESMAN)
                && (npc.getProfession()
                        == com.alex.test.village.villagers.core.Profession.TRADESMAN
                        || xp(npc, Tree.TRADESMAN) > 0f))
            skills.put(com.alex.test.village.villagers.core.Profession.TRADESMAN,
                    level(npc, Tree.TRADESMAN));
        // Same rule for Builder. The map entry is only written when this condition holds.
        if (Config.on(Config.SKILLS_BUILDER)
                && (npc.getProfession()
                        == com.alex.test.village.villagers.core.Profession.BUILDER
                        || xp(npc, Tree.BUILDER) > 0f))
            skills.put(com.alex.test.village.villagers.core.Profession.BUILDER,
                    level(npc, Tree.BUILDER));
    }

    private SkillTrees() {}
}
