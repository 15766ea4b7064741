/*
 * Every few game minutes, each village's valid mines are refilled with rock once enough of their
 * tunnel is open. The check rebuilds the tunnel cells from the mine's shape settings through plan
 * and tunnel, may wall the tunnel in with closeIn, and counts open cells with refillable. Past the
 * threshold it either waits for a Druid, timed in dugOutSince, or calls regenerate, which moves
 * players and ZenteTra entities out and writes rockAt blocks. refillNow and status walk the same
 * path without the timing. druidPaid keeps per-village tallies in paid, which status then reports.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MineBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.druid.settings.DruidSettingsSchema;
import com.alex.test.village.villagers.miner.MineSettings;
import com.alex.test.village.villagers.miner.MineShaftPlan;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Once in a while, each village looks at its mines: if enough of a mine's tunnel has been dug out,
 * the tunnel is filled with fresh rock so the Miner has rock again. Only air, torches, rails,
 * ladders and cobwebs in the tunnel are rewritten.
 */
public final class AutoMines {

    /**
     * One tick counter shared by every village; it restarts at zero after each sweep.
     */
    private static int ticks;

    private AutoMines() {}

    /** Called every server tick; does the real check once every configured number of minutes. */
    static void tick(MinecraftServer server) {
        // While the feature is off the counter doesn't advance, so after it is switched back on
        // the wait picks up where it stopped.
        if (!Config.on(Config.AUTO_MINES_ON)) {
            return;
        }
        // 1200 ticks is one game minute at 20 ticks a second. With MINE_CHECK_MINUTES at 5, the
        // sweep runs on the 6000th tick. A value of zero or less makes it run every tick.
        if (++ticks < Config.MINE_CHECK_MINUTES.get() * 1200) {
            return; // only do the sweep once every several game minutes
        }
        ticks = 0;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            // A per-village switch that counts as on when the village has no value for it.
            if (level == null || !MenuExpanderBridge.villageBool(mgr, "additions.mines_refill", true)) {
                continue;
            }
            for (Building b : mgr.getBuildings()) {
                if (b instanceof MineBuilding mine && b.isValid()) {
                    // Each mine is guarded on its own, so one mine that throws doesn't stop the
                    // rest of the sweep.
                    try {
                        check(level, mgr, mine);
                    } catch (RuntimeException ex) {
                        Log.info("Auto mine check failed: " + ex);
                    }
                }
            }
        }
    }

    /**
     * Fill every loaded mine of this village with fresh rock right now, ignoring the dug-out
     * threshold. Returns how many mines were refilled.
     */
    static int refillNow(VillageManager mgr) {
        ServerLevel level = mgr.getLevel();
        if (level == null) {
            return 0;
        }
        int n = 0;
        for (Building b : mgr.getBuildings()) {
            if (b instanceof MineBuilding mine && b.isValid()) {
                Set<BlockPos> cells = tunnel(plan(mgr, mine));
                // A mine with any cell in an unloaded chunk is left alone and isn't counted.
                // Neither the threshold nor the Druid wait applies here, and dugOutSince is left
                // as it is.
                if (cells.isEmpty() || cells.stream().anyMatch(p -> !level.isLoaded(p))) {
                    continue;
                }
                if (Config.AUTO_MINES_WALLS.get()) {
                    closeIn(level, mine, cells);
                }
                regenerate(level, mgr, mine, cells);
                n++;
            }
        }
        return n;
    }

    /** Rebuild the Miner's tunnel plan from the mine record and the mine's shape settings. */
    static MineShaftPlan plan(VillageManager mgr, MineBuilding mine) {
        MineSettings.Shape shape = mgr.mineShape(mine.getItemFrameId());
        // The shape is looked up by the mine's item frame id. The last argument is a function that
        // returns null for every position.
        return new MineShaftPlan(mine.mouth(), mine.shaftDirection(),
                shape.left(), shape.right(), shape.mainLength(), pos -> null);
    }

    /** The tunnel blocks of the plan: for each planned cell, the floor and the block above it. */
    static Set<BlockPos> tunnel(MineShaftPlan plan) {
        // A set, so a position shared by two cells is counted once. The immutable copies keep the
        // set's keys fixed even if floor() hands out a mutable position.
        HashSet<BlockPos> out = new HashSet<>();
        for (int i = 0; i < plan.cellCount(); i++) {
            MineShaftPlan.Cell cell = plan.cell(i);
            // Plan slots that hold no cell add nothing.
            if (cell != null) {
                out.add(cell.floor().immutable());
                out.add(cell.floor().above().immutable());
            }
        }
        return out;
    }

    /** See if this mine needs refilling, and refill it if so. */
    private static void check(ServerLevel level, VillageManager mgr, MineBuilding mine) {
        MineShaftPlan plan = plan(mgr, mine);
        Set<BlockPos> cells = tunnel(plan);
        // With no cells there is nothing to measure, and the percent test below would compare zero
        // against zero.
        if (cells.isEmpty()) {
            return;
        }
        // Don't touch a mine whose chunks aren't all loaded; wait until they are.
        for (BlockPos p : cells) {
            if (!level.isLoaded(p)) {
                return;
            }
        }
        // The walls go in on every check, even when the mine turns out not to be dug out enough.
        if (Config.AUTO_MINES_WALLS.get()) {
            closeIn(level, mine, cells);
        }
        int open = 0;
        for (BlockPos p : cells) {
            if (refillable(level.getBlockState(p))) {
                open++;
            }
        }
        UUID id = mine.getItemFrameId();
        // The fraction is compared by cross-multiplying in integers. With 40 cells and a setting
        // of 60, refilling needs open * 100 >= 2400, so at least 24 open cells. Below that, any
        // earlier Druid timestamp is dropped, so the wait starts over the next time the mine
        // counts as dug out.
        if (open * 100 < cells.size() * Config.AUTO_MINES_PERCENT.get()) {
            dugOutSince.remove(id);
            return; // not dug out enough yet
        }
        // If the Druid has the mines work on, give it the chance first: it regrows the tunnel for
        // cobblestone. Only if it doesn't get to it within the wait do we fill it with rock ourselves.
        if (druidRefills(mgr)) {
            long now = level.getGameTime();
            // putIfAbsent returns null the first time the mine is seen dug out, so that sweep only
            // records the time. Later sweeps compare against it. A wait of 10 minutes is 12000
            // ticks.
            Long since = dugOutSince.putIfAbsent(id, now);
            if (since == null || now - since < Config.AUTO_MINES_DRUID_WAIT.get() * 1200L) {
                return; // still waiting to give the Druid a chance
            }
            Log.info("Refilling the mine in " + VillageAudience.inName(mgr)
                    + ": the druid hasn't got to it for " + Config.AUTO_MINES_DRUID_WAIT.get() + " minutes");
        }
        // Cleared before the refill so the next dug-out spell is timed from its own start.
        dugOutSince.remove(id);
        regenerate(level, mgr, mine, cells);
    }

    /** Per mine: the game time it was first seen dug out, so the Druid's wait can be timed. */
    private static final Map<UUID, Long> dugOutSince = new HashMap<>();

    /**
     * Per village: how many blocks the Druid has regrown in the mines this session, the game time
     * that was last logged, and how many since then.
     */
    private static final Map<UUID, long[]> paid = new ConcurrentHashMap<>();

    /**
     * Note that the Druid regrew blocks in this village's mine, and rarely say so: at most one log
     * line every ten minutes, carrying the totals.
     */
    public static void druidPaid(VillageManager mgr, int blocks) {
        // A null village or a count of zero or less changes nothing.
        if (mgr == null || blocks <= 0) return;
        // Slot 0 is the total since the server started, slot 1 the game time of the last log line,
        // and slot 2 the blocks since that line. A fresh array starts at time 0, so the first call
        // logs once the game time is at least 12000.
        long[] p = paid.computeIfAbsent(mgr.getVillageId(), k -> new long[3]);
        p[0] += blocks;
        p[2] += blocks;
        // With no level the time counts as 0.
        long now = mgr.getLevel() == null ? 0 : mgr.getLevel().getGameTime();
        // p[1] = the game time we last put the accrued batch in the log line below
        if (now - p[1] >= 12000L) {
            // 12000 ticks is ten game minutes. The batch count is printed twice because each
            // regrown block stands for one cobblestone.
            Log.info("Druid in " + VillageAudience.inName(mgr) + " regrew " + p[2]
                    + " extra mine block(s) for " + p[2] + " cobblestone or cobbled deepslate ("
                    + p[0] + " since the server started)");
            // Only the batch is reset; the total in slot 0 keeps growing.
            p[1] = now;
            p[2] = 0;
        }
    }

    /**
     * One line per watched mine: how much of it is dug out, whether a Druid (with renewal switched
     * on) is regrowing it, and the running cobblestone tally.
     *
     * <p>Mines whose chunks aren't all loaded are only reported as not loaded.
     */
    static List<Component> status(MinecraftServer server) {
        ArrayList<Component> out = new ArrayList<>();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null) continue;
            for (Building b : mgr.getBuildings()) {
                // Only valid mines are reported, the same set that tick checks.
                if (!(b instanceof MineBuilding mine) || !b.isValid()) continue;
                try {
                    Set<BlockPos> cells = tunnel(plan(mgr, mine));
                    if (cells.isEmpty()) continue;
                    String head = VillageAudience.name(mgr) + " mine at " + mine.mouth().toShortString() + ": ";
                    // A mine with any unloaded cell gets a grey line and no percentage.
                    if (cells.stream().anyMatch(p -> !level.isLoaded(p))) {
                        out.add(Component.literal(head + "not loaded right now").withStyle(ChatFormatting.GRAY));
                        continue;
                    }
                    int open = 0;
                    for (BlockPos p : cells) {
                        if (refillable(level.getBlockState(p))) open++;
                    }
                    // Rounded to the nearest whole percent: 7 open of 40 gives 17.5, which rounds
                    // to 18. The cell count is non-zero here because empty plans were skipped
                    // above.
                    int pct = Math.round(100f * open / cells.size());
                    boolean druid = druidRefills(mgr);
                    // A null entry means druidPaid hasn't run for this village since the server
                    // started.
                    long[] p = paid.get(mgr.getVillageId());
                    out.add(Component.literal(head + pct + "% dug out (" + open + " of " + cells.size()
                            + " tunnel blocks open), refills at " + Config.AUTO_MINES_PERCENT.get()
                            + "%. " + (druid ? "Druid regrowing it" : "No Druid regrowing it")
                            + (p == null ? (druid ? ", no cobblestone paid yet since the restart."
                                    : ".") : ", " + p[0] + " extra block(s) for cobblestone since the restart."))
                            .withStyle(ChatFormatting.YELLOW));
                } catch (RuntimeException ex) {
                    // The failure line uses the exception's message, which may be null.
                    out.add(Component.literal(VillageAudience.name(mgr)
                            + " mine: couldn't check (" + ex.getMessage() + ")")
                            .withStyle(ChatFormatting.RED));
                }
            }
        }
        return out;
    }

    /** True when this village has a Druid with the mine renewal switched on. */
    static boolean druidRefills(VillageManager mgr) {
        // The first Druid found with both switches on decides the answer.
        for (VillagerModel model : mgr.getVillagers()) {
            NpcEntity npc = model.puppet();
            // Villagers whose entity isn't present can't have their settings read, so they are
            // passed over.
            if (npc == null || npc.getProfession() != Profession.DRUID) continue;
            try {
                ProfessionSettings settings = ProfessionSettings.of(npc, DruidSettingsSchema.SCHEMA);
                if (settings.getBool("work_enabled") && settings.getBool("regrow_mines_enabled")) {
                    return true;
                }
            } catch (RuntimeException e) {
                return true; // settings unreadable: assume the Druid is on it
            }
        }
        return false;
    }

    /**
     * Move players and ZenteTra's own entities out of the tunnel, then fill the tunnel with rock.
     */
    static void regenerate(ServerLevel level, VillageManager mgr, MineBuilding mine, Set<BlockPos> cells) {
        // The smallest box that holds every tunnel cell, used to narrow the entity search.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : cells) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // A block at x spans x to x+1, so maxX + 1 covers the last cell and +2 adds one block of
        // margin on each side. Cells with x from 10 to 14 give a box from 9 to 16.
        AABB box = new AABB(minX - 1, minY - 1, minZ - 1, maxX + 2, maxY + 2, maxZ + 2);

        // Move players and ZenteTra entities standing in the tunnel up to the surface above the
        // mine's anchor first, so they aren't buried. Other mobs stay.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mine.anchor());
        for (Entity e : level.getEntities((Entity) null, box, en -> en instanceof LivingEntity)) {
            // Catches entities whose feet are in a cell, as well as those standing one block above
            // a cell.
            boolean inTunnel = cells.contains(e.blockPosition()) || cells.contains(e.blockPosition().below());
            if (!inTunnel) {
                continue;
            }
            // The entity type's registry namespace decides whether a non-player entity gets moved.
            String ns = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace();
            if (e instanceof ServerPlayer || ns.equals("zentetra")) {
                // Teleported to the centre of the surface block.
                e.teleportTo(top.getX() + 0.5, top.getY(), top.getZ() + 0.5);
                if (e instanceof ServerPlayer p) {
                    p.sendSystemMessage(Component.literal(
                            "This mine is being refilled with fresh rock, so you were moved out.")
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
        }

        // Refill the tunnel cells. Only air, torches, rails, ladders and cobwebs are rewritten, and
        // cells with something standing in them are skipped.
        int filled = 0;
        for (BlockPos p : cells) {
            // The refillable test is run again here, so anything placed since the count is kept.
            // Cells still holding an entity other than an item or an orb are left open.
            if (refillable(level.getBlockState(p)) && !hasEntity(level, p)) {
                // UPDATE_CLIENTS sends the change to clients without triggering neighbour block
                // updates.
                level.setBlock(p, rockAt(p.getY()), Block.UPDATE_CLIENTS);
                filled++;
            }
        }
        Log.info("Auto mine at " + mine.mouth().toShortString() + " in " + VillageAudience.inName(mgr)
                + ": refilled " + filled + " blocks");
        // A routine, quiet notice to the village's audience.
        VillageAudience.routine(level.getServer(), mgr,
                Component.literal("The mine in " + VillageAudience.inName(mgr)
                        + " was dug out and has been refilled with fresh rock.")
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Wall the tunnel in: every open-air block next to a tunnel cell that isn't a tunnel cell itself
     * gets rock. Only air is touched, and the column at and above the mouth stays open.
     */
    static void closeIn(ServerLevel level, MineBuilding mine, Set<BlockPos> cells) {
        BlockPos mouth = mine.mouth();
        int added = 0;
        for (BlockPos p : cells) {
            // All six neighbours of each tunnel cell are looked at.
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // Tunnel cells, solid blocks and occupied spots are skipped, so only empty air
                // around the tunnel gets filled.
                if (cells.contains(n) || !level.getBlockState(n).isAir() || hasEntity(level, n)) {
                    continue;
                }
                // Keeps a 3 by 3 column clear from the mouth's height upward. With the mouth at
                // (100, 64, 200), the block at (101, 70, 199) stays air, while one at (102, 70,
                // 200) gets filled.
                if (Math.abs(n.getX() - mouth.getX()) <= 1 && Math.abs(n.getZ() - mouth.getZ()) <= 1
                        && n.getY() >= mouth.getY()) {
                    continue; // keep the entrance clear
                }
                level.setBlock(n, rockAt(n.getY()), Block.UPDATE_CLIENTS);
                added++;
            }
        }
        if (added > 0) {
            Log.info("Auto mine at " + mouth.toShortString() + ": closed in " + added
                    + " open-air blocks around the tunnels");
        }
    }

    /** True when any entity other than a dropped item or an xp orb is in the block. */
    static boolean hasEntity(ServerLevel level, BlockPos pos) {
        // The box is the single block at pos.
        return !level.getEntities((Entity) null, new AABB(pos),
                e -> !(e instanceof ItemEntity)
                        && !(e instanceof ExperienceOrb)).isEmpty();
    }

    /** True for the kinds of block the Miner leaves behind that are safe for us to overwrite. */
    static boolean refillable(BlockState s) {
        if (s.isAir()) {
            return true;
        }
        // Only the registry path is compared, so the namespace is ignored. The substring tests
        // match any path containing torch or rail, such as redstone_torch or powered_rail.
        String n = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        return n.contains("torch") || n.contains("rail") || n.equals("ladder") || n.equals("cobweb");
    }

    /**
     * One random source shared by every call.
     */
    private static final RandomSource RNG = RandomSource.create();

    /** When set, every ore can turn up at any height. */
    static volatile boolean oresEverywhere;

    /**
     * Rock to fill with: mostly stone (deepslate below zero), with a sprinkling of ore so the Miner
     * still finds things. Ore depth roughly follows the vanilla distribution.
     */
    static BlockState rockAt(int y) {
        // Any height below zero uses the deepslate variants.
        boolean deep = y < 0;
        // One draw is taken and tested against running totals in c, so each ore owns a slice of
        // the range from 0 to 1.
        double r = RNG.nextDouble();
        if (oresEverywhere) {
            double c = 0;
            // With r = 0.025 coal is missed (its slice ends at 0.02) and copper is hit (its slice
            // ends at 0.032). All ores together take 0.0582 of the range; the rest is stone or
            // deepslate.
            if (r < (c += 0.02)) return (deep ? Blocks.DEEPSLATE_COAL_ORE : Blocks.COAL_ORE).defaultBlockState();
            if (r < (c += 0.012)) return (deep ? Blocks.DEEPSLATE_COPPER_ORE : Blocks.COPPER_ORE).defaultBlockState();
            if (r < (c += 0.012)) return (deep ? Blocks.DEEPSLATE_IRON_ORE : Blocks.IRON_ORE).defaultBlockState();
            if (r < (c += 0.006)) return (deep ? Blocks.DEEPSLATE_REDSTONE_ORE : Blocks.REDSTONE_ORE).defaultBlockState();
            if (r < (c += 0.004)) return (deep ? Blocks.DEEPSLATE_LAPIS_ORE : Blocks.LAPIS_ORE).defaultBlockState();
            if (r < (c += 0.003)) return (deep ? Blocks.DEEPSLATE_GOLD_ORE : Blocks.GOLD_ORE).defaultBlockState();
            if (r < (c += 0.0012)) return (deep ? Blocks.DEEPSLATE_DIAMOND_ORE : Blocks.DIAMOND_ORE).defaultBlockState();
            return (deep ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
        }
        double c = 0;
        // When a height test fails, the && short-circuits and c isn't raised, so the next ore's
        // slice starts lower. At y = -10 coal and copper are skipped, iron takes r < 0.012, and
        // the ores total 0.0285.
        if (y >= 0 && r < (c += 0.02)) return Blocks.COAL_ORE.defaultBlockState();
        if (y >= 0 && y <= 96 && r < (c += 0.012)) return Blocks.COPPER_ORE.defaultBlockState();
        // At y = 70 only coal and copper can appear, 0.032 in all, since every later ore needs y
        // of 64 or below.
        if (y <= 64 && r < (c += 0.012)) return (deep ? Blocks.DEEPSLATE_IRON_ORE : Blocks.IRON_ORE).defaultBlockState();
        if (y <= 16 && r < (c += 0.007)) return (deep ? Blocks.DEEPSLATE_REDSTONE_ORE : Blocks.REDSTONE_ORE).defaultBlockState();
        if (y <= 32 && y >= -32 && r < (c += 0.004)) return (deep ? Blocks.DEEPSLATE_LAPIS_ORE : Blocks.LAPIS_ORE).defaultBlockState();
        if (y <= 32 && r < (c += 0.004)) return (deep ? Blocks.DEEPSLATE_GOLD_ORE : Blocks.GOLD_ORE).defaultBlockState();
        if (y <= 16 && r < (c += 0.0015)) return (deep ? Blocks.DEEPSLATE_DIAMOND_ORE : Blocks.DIAMOND_ORE).defaultBlockState();
        return (deep ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
    }
}
