/*
 * Keeps named mine regions and brings their rock back after it has been dug out. define scans a
 * region and writes the rock it finds to a per-mine file as palette ids, then records the region's
 * metadata in world saved data. tick works the head of a static in-memory job queue, restoring a
 * bounded number of cells per call, and every configured interval measures each idle, loaded mine
 * with left and queues it through regenerate once enough is gone. Cell arrays are read lazily by
 * loadCells and cached on the Mine, and fill rewrites a mine and then calls define again to
 * replace its snapshot.
 */
package net.zentetra.additions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

/**
 * Mines that regenerate.
 *
 * A mine is a region between two corners with a back-spot. We snapshot the rock in it;
 * once the configured share of it has been mined out, {@link #regenerate} restores the
 * snapshot and moves villagers and players inside back to the spot.
 *
 * The snapshot is a palette plus a flat index array held in one compressed NBT file per
 * mine, and is restored gradually across ticks.
 */
public final class MineRegen {
    /** How much of the mine must be mined out before it regenerates. */
    static double minedOut() {
        // The config holds a percentage, so 75 becomes 0.75; tick compares remaining rock against
        // 1 minus this fraction.
        return Config.MINE_PERCENT.get() / 100.0;
    }

    /** One mine region. Rock is recorded only; everything else is left alone. */
    public static final class Mine {
        /**
         * Key in Data.mines and the base name of the snapshot file.
         */
        String name;
        /**
         * Dimension id as text, turned back into a level by level().
         */
        String dim;
        /**
         * min and max are inclusive corners that define sorts per axis, so every loop can run from
         * min up to max.
         */
        BlockPos min;
        BlockPos max;
        /**
         * Where teleported entities are placed, centred on the block in x and z.
         */
        BlockPos back;
        /**
         * Rock cells counted at snapshot time, the baseline for the mined-out threshold.
         */
        int total;
        /** 0 = not rock, otherwise 1-based index into {@link #palette}. Lazily loaded. */
        int[] cells;
        /**
         * Entry id-1 is the state for cell value id.
         */
        List<BlockState> palette;
        /**
         * Starts at -1 and is set by left() and again to total when a regeneration finishes.
         */
        int lastLeft = -1;
    }

    /** Created mines, by name. Saved into the world. */
    public static final class Data extends SavedData {
        /**
         * define puts by name, so reusing a name replaces the earlier mine.
         */
        final Map<String, Mine> mines = new HashMap<>();
        /** Whether "ores everywhere" is turned on. */
        boolean oresEverywhere;

        /**
         * The data always lives in the overworld's storage under one fixed key, so mines in every
         * dimension share one record. It is loaded on first access and created empty if absent.
         */
        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "zentetra_additions_mines");
        }

        /**
         * Only metadata is written here; cells and palette stay in the separate snapshot file that
         * define writes.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Mine m : mines.values()) {
                CompoundTag t = new CompoundTag();
                t.putString("name", m.name);
                t.putString("dim", m.dim);
                t.putLong("min", m.min.asLong());
                t.putLong("max", m.max.asLong());
                t.putLong("back", m.back.asLong());
                t.putInt("total", m.total);
                list.add(t);
            }
            tag.put("mines", list);
            tag.putBoolean("ores_everywhere", oresEverywhere);
            return tag;
        }

        /**
         * Mines loaded here have null cells until loadCells reads their file, and lastLeft keeps
         * its -1 default.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.oresEverywhere = tag.getBoolean("ores_everywhere");
            for (Tag e : tag.getList("mines", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) e;
                Mine m = new Mine();
                m.name = t.getString("name");
                m.dim = t.getString("dim");
                m.min = BlockPos.of(t.getLong("min"));
                m.max = BlockPos.of(t.getLong("max"));
                m.back = BlockPos.of(t.getLong("back"));
                m.total = t.getInt("total");
                d.mines.put(m.name, m);
            }
            return d;
        }
    }

    /**
     * Gives null when the id doesn't parse or no such level exists, and every caller then skips
     * the mine.
     */
    static ServerLevel level(MinecraftServer server, String dim) {
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        return rl == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    /**
     * Only the registry path is checked, in any namespace, so any block whose path ends in "_ore"
     * counts as rock.
     */
    static boolean rock(BlockState state) {
        if (state.isAir())
            return false;
        String n = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return n.endsWith("_ore") || n.equals("stone") || n.equals("andesite") || n.equals("diorite")
                || n.equals("granite") || n.equals("tuff") || n.equals("deepslate") || n.equals("calcite")
                || n.equals("cobblestone") || n.equals("mossy_cobblestone") || n.equals("moss_block")
                || n.equals("gravel") || n.equals("dirt") || n.equals("snow_block")
                || n.equals("raw_iron_block") || n.equals("raw_copper_block");
    }

    /** Blocks regeneration lays back into: open air and people's utilities. */
    static boolean refillable(BlockState state) {
        // The contains checks also match longer names, for example wall or redstone torches and
        // powered rails.
        if (state.isAir())
            return true;
        String n = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return n.contains("torch") || n.contains("rail") || n.equals("ladder")
                || n.equals("cobweb") || n.equals("water") || n.equals("lava");
    }

    /**
     * Resolves to data/zentetra_additions_mines/<name>.nbt under the world root, with the mine
     * name used as given.
     */
    private static Path file(MinecraftServer server, String name) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("zentetra_additions_mines").resolve(name + ".nbt");
    }

    /**
     * x varies fastest, then z, then y. Example: min (0,0,0) and max (9,4,9) give sx = sz = 10, so
     * (3,2,5) maps to (2*10+5)*10+3 = 253, and tick decodes 253 back as x = 253%10 = 3, z =
     * (253/10)%10 = 5, y = 253/100 = 2.
     */
    private static int index(Mine m, int x, int y, int z) {
        int sx = m.max.getX() - m.min.getX() + 1;
        int sz = m.max.getZ() - m.min.getZ() + 1;
        return ((y - m.min.getY()) * sz + (z - m.min.getZ())) * sx + (x - m.min.getX());
    }

    /**
     * Snapshots the rock in a region into a new mine.
     *
     * @return a message describing the outcome either way
     * @throws IOException if the snapshot can't be written to disk
     */
    public static String define(MinecraftServer server, ServerLevel level, String name, BlockPos a, BlockPos b, BlockPos back)
            throws IOException {
        Mine m = new Mine();
        m.name = name;
        m.dim = level.dimension().location().toString();
        // Sorting the corners lets a and b be given in either order.
        m.min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        m.max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        m.back = back;
        long volume = (long) (m.max.getX() - m.min.getX() + 1) * (m.max.getY() - m.min.getY() + 1)
                * (m.max.getZ() - m.min.getZ() + 1);
        // The cap keeps the int cast and the array (about 8 MB of ints at the limit) bounded;
        // nothing is written or registered when it is exceeded.
        if (volume > 2_000_000)
            return "That area is too big (" + volume + " blocks, the limit is 2,000,000).";

        ArrayList<BlockState> palette = new ArrayList<>();
        HashMap<BlockState, Integer> ids = new HashMap<>();
        // New int arrays hold zeros, so every non-rock cell is left at 0.
        int[] cells = new int[(int) volume];
        int total = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = m.min.getY(); y <= m.max.getY(); y++)
            for (int z = m.min.getZ(); z <= m.max.getZ(); z++)
                for (int x = m.min.getX(); x <= m.max.getX(); x++) {
                    BlockState st = level.getBlockState(pos.set(x, y, z));
                    if (!rock(st))
                        continue;
                    Integer id = ids.get(st);
                    if (id == null) {
                        // Ids start at 1 because 0 marks a non-rock cell.
                        id = palette.size() + 1;
                        ids.put(st, id);
                        palette.add(st);
                    }
                    cells[index(m, x, y, z)] = id;
                    total++;
                }
        m.total = total;
        m.cells = cells;
        m.palette = palette;

        CompoundTag tag = new CompoundTag();
        ListTag pal = new ListTag();
        for (BlockState st : palette)
            pal.add(NbtUtils.writeBlockState(st));
        tag.put("palette", pal);
        tag.putIntArray("cells", cells);
        // The file is written before the mine is registered, so if writing throws, Data is left
        // unchanged.
        Path f = file(server, name);
        Files.createDirectories(f.getParent());
        NbtIo.writeCompressed(tag, f);

        // setDirty makes the world save the updated metadata.
        Data data = Data.get(server);
        data.mines.put(name, m);
        data.setDirty();
        return "Mine \"" + name + "\" saved: " + total + " blocks of rock. It regenerates once "
                + Math.round(minedOut() * 100) + "% is mined out.";
    }

    /**
     * Returns at once when arrays are cached. On a read failure it logs and returns false with
     * cells still null, so the next call tries the file again.
     */
    private static boolean loadCells(MinecraftServer server, Mine m) {
        if (m.cells != null)
            return true;
        try {
            CompoundTag tag = NbtIo.readCompressed(file(server, m.name), NbtAccounter.unlimitedHeap());
            HolderLookup.RegistryLookup<Block> lookup = server.registryAccess().lookupOrThrow(Registries.BLOCK);
            ArrayList<BlockState> pal = new ArrayList<>();
            for (Tag t : tag.getList("palette", Tag.TAG_COMPOUND))
                pal.add(NbtUtils.readBlockState(lookup, (CompoundTag) t));
            m.palette = pal;
            m.cells = tag.getIntArray("cells");
            return true;
        } catch (IOException ex) {
            Log.info("Mine " + m.name + ": couldn't read its snapshot (" + ex.getMessage() + ")");
            return false;
        }
    }

    /** Rock blocks still standing in a mine, or -1 if its dimension or snapshot isn't available. */
    public static int left(MinecraftServer server, Mine m) {
        ServerLevel level = level(server, m.dim);
        if (level == null || !loadCells(server, m))
            return -1;
        int left = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = m.min.getY(); y <= m.max.getY(); y++)
            for (int z = m.min.getZ(); z <= m.max.getZ(); z++)
                for (int x = m.min.getX(); x <= m.max.getX(); x++)
                    if (m.cells[index(m, x, y, z)] != 0 && !refillable(level.getBlockState(pos.set(x, y, z))))
                        left++;
        // Cached on the mine after each count.
        m.lastLeft = left;
        return left;
    }

    /** Blocks a regeneration restores per tick. */
    private static final int PER_TICK = 20_000;
    /** A regeneration in progress; next[0] is the next cell index to restore. */
    private record Job(Mine mine, ServerLevel level, int[] next) {}
    /**
     * Only the head job is worked each tick, so mines regenerate one after another in queue order;
     * the queue lives only in memory.
     */
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
    /**
     * Ticks since the last mine check.
     */
    private static int tick;

    /** Queues a mine for restoring from its snapshot and clears villagers and players out of it. */
    public static void regenerate(MinecraftServer server, Mine m) {
        // Returns without moving anyone or queueing when the dimension or snapshot is unavailable.
        ServerLevel level = level(server, m.dim);
        if (level == null || !loadCells(server, m))
            return;

        // Move the villagers and players out of the way first.
        AABB box = new AABB(m.min.getX() - 1, m.min.getY() - 1, m.min.getZ() - 1,
                m.max.getX() + 2, m.max.getY() + 2, m.max.getZ() + 2);
        int moved = 0;
        // Among living entities, only players and entities whose type namespace is zentetra or
        // dynamicvillages are moved.
        for (Entity e : level.getEntities((Entity) null, box, living -> living instanceof LivingEntity)) {
            String ns = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace();
            boolean villager = ns.equals("zentetra") || ns.equals("dynamicvillages");
            if (!villager && !(e instanceof ServerPlayer))
                continue;
            e.teleportTo(level, m.back.getX() + 0.5, m.back.getY(), m.back.getZ() + 0.5, Set.of(), e.getYRot(), e.getXRot());
            if (e instanceof ServerPlayer p)
                p.sendSystemMessage(Component.literal("The mine is regenerating, so you were moved out.").withStyle(ChatFormatting.YELLOW));
            moved++;
        }
        // Teleports happen before any block is placed, since blocks are only set later by tick.
        JOBS.add(new Job(m, level, new int[]{0}));
        Log.info("Mine " + m.name + ": regenerating (" + moved + " moved out)");
    }

    /** Drains the regeneration queue and starts any mines that need it. */
    public static void tick(MinecraftServer server) {
        JOBS.removeIf(j -> j.level().getServer() != server);
        // Cells holding 0 are skipped without counting toward PER_TICK, so one call may pass many
        // empty cells.
        if (!JOBS.isEmpty()) {
            Job j = JOBS.peek();
            Mine m = j.mine();
            int sx = m.max.getX() - m.min.getX() + 1;
            int sz = m.max.getZ() - m.min.getZ() + 1;
            int done = 0;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (j.next()[0] < m.cells.length && done < PER_TICK) {
                // The post-increment moves the shared cursor, so the next call resumes at the
                // following cell.
                int i = j.next()[0]++;
                int id = m.cells[i];
                if (id == 0)
                    continue;
                int x = m.min.getX() + i % sx;
                int z = m.min.getZ() + (i / sx) % sz;
                int y = m.min.getY() + i / (sx * sz);
                pos.set(x, y, z);
                // Only open or refillable blocks are overwritten; anything else placed there stays.
                if (refillable(j.level().getBlockState(pos)))
                    j.level().setBlock(pos, m.palette.get(id - 1), Block.UPDATE_CLIENTS);
                // Cells that were left alone because something solid stands there still use up the
                // per-tick budget.
                done++;
            }
            // Once every cell has been visited, the job leaves the queue and the mine counts as
            // full again.
            if (j.next()[0] >= m.cells.length) {
                JOBS.poll();
                m.lastLeft = m.total;
                Log.info("Mine " + m.name + ": regenerated");
            }
        }

        // One minute is 1200 ticks, so a setting of 5 checks every 6000 calls. When mines are off,
        // the counter doesn't advance.
        if (!Config.on(Config.MINES_ON) || ++tick < Config.MINE_CHECK_MINUTES.get() * 1200)
            return;
        tick = 0;
        for (Mine m : Data.get(server).mines.values()) {
            // Mines with no rock and mines already in the queue are skipped.
            if (m.total == 0 || JOBS.stream().anyMatch(j -> j.mine() == m))
                continue;
            ServerLevel level = level(server, m.dim);
            // Only mines whose corners are both loaded are checked.
            if (level == null || !level.isLoaded(m.min) || !level.isLoaded(m.max))
                continue;
            int left = left(server, m);
            // Example: total 1000 at 75% queues the mine once 250 or fewer rock blocks are left;
            // -1 from left() never queues.
            if (left >= 0 && left <= m.total * (1 - minedOut()))
                regenerate(server, m);
        }
    }

    /**
     * Fills the open space in a mine with rock again and retakes its snapshot.
     *
     * Only open or refillable blocks are filled, and only where the first solid block
     * within 8 above is rock, so open trenches stay open. The area around the back-spot
     * and blocks holding an entity are left alone.
     */
    public static String fill(MinecraftServer server, Mine m) throws IOException {
        ServerLevel level = level(server, m.dim);
        if (level == null)
            return "That mine's dimension isn't loaded.";
        if (!level.isLoaded(m.min) || !level.isLoaded(m.max))
            return "Stand near the mine first, so all of it is loaded.";
        AABB box = new AABB(m.min.getX() - 1, m.min.getY() - 1, m.min.getZ() - 1,
                m.max.getX() + 2, m.max.getY() + 2, m.max.getZ() + 2);
        // Uses the same box and entity choice as regenerate.
        for (Entity e : level.getEntities((Entity) null, box, living -> living instanceof LivingEntity)) {
            String ns = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace();
            if (e instanceof ServerPlayer || ns.equals("zentetra") || ns.equals("dynamicvillages")) {
                e.teleportTo(level, m.back.getX() + 0.5, m.back.getY(), m.back.getZ() + 0.5, Set.of(), e.getYRot(), e.getXRot());
                if (e instanceof ServerPlayer p)
                    p.sendSystemMessage(Component.literal("The mine is being filled with fresh rock, so you were moved out.")
                            .withStyle(ChatFormatting.YELLOW));
            }
        }

        int filled = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos up = new BlockPos.MutableBlockPos();
        // y runs upward within each column, so a block just filled is never the roof seen by a
        // later cell and fills don't spread downward.
        for (int x = m.min.getX(); x <= m.max.getX(); x++)
            for (int z = m.min.getZ(); z <= m.max.getZ(); z++)
                for (int y = m.min.getY(); y <= m.max.getY(); y++) {
                    if (!refillable(level.getBlockState(pos.set(x, y, z))))
                        continue;
                    // Leave room around the back-spot.
                    if (pos.distManhattan(m.back) <= 2)
                        continue;
                    // Look up a little: the first solid block within 8 above must be rock.
                    boolean roof = false;
                    // roof stays false when nothing solid lies within 8 blocks above, or when the
                    // first solid block isn't rock.
                    for (int k = 1; k <= 8; k++) {
                        BlockState st = level.getBlockState(up.set(x, y + k, z));
                        if (!st.isAir() && !refillable(st)) {
                            roof = rock(st);
                            break;
                        }
                    }
                    if (!roof || AutoMines.hasEntity(level, pos))
                        continue;
                    // The block placed comes from AutoMines.rockAt, given only the height y.
                    level.setBlock(pos, AutoMines.rockAt(y), Block.UPDATE_CLIENTS);
                    filled++;
                }
        // Retake the snapshot so future regeneration doesn't restore the hollow as well.
        String saved = define(server, level, m.name, m.min, m.max, m.back);
        Log.info("Mine " + m.name + ": filled " + filled + " blocks and saved again");
        return "Filled " + filled + " open blocks with fresh rock. " + saved;
    }

    /**
     * Null when no mine has that name.
     */
    public static Mine byName(MinecraftServer server, String name) {
        return Data.get(server).mines.get(name);
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public static Collection<Mine> all(MinecraftServer server) {
        return Data.get(server).mines.values();
    }

    /**
     * Only static members, so no instances are made.
     */
    private MineRegen() {
    }
}
