/*
 * Records blocks that hostile mobs destroy inside villages, keeps them in one server-wide saved
 * log, and turns them into repair hints. The two event handlers check config, the mobGriefing rule
 * and that the mob is an Enemy, then pass each block to record. record skips worthless blocks,
 * finds the village and ignores repeats by dimension and position through the lazily built keys
 * set. forVillage prunes old entries, where and spots group entries into nearby clusters for text,
 * and tickMarkers sends beams and ghost blocks to players who took repair or champion bounties.
 * Every removal from entries must reset keys so the set is rebuilt.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Blocks that monsters have broken inside villages, kept for repair work.
 *
 * It records where each block was, which village it belonged to and what stood there.
 */
final class RepairLog extends SavedData {

    /**
     * One broken block: the owning village id, the dimension as its location string, the position,
     * the state that stood there and the game time it was logged.
     */
    record Entry(UUID village, String dim, BlockPos pos, BlockState state, long at) {}

    /**
     * Kept in insertion order; save writes it in that order and spots clusters it in that order.
     */
    final List<Entry> entries = new ArrayList<>();
    /**
     * Lifetime of an entry in game ticks: 24,000 ticks per day times 7 gives 168,000 ticks, after
     * which forVillage drops it.
     */
    private static final long KEEP = 24_000L * 7;
    /** Bumped when recording changes meaning, so entries made under an older rule get forgotten. */
    private static final int RULES = 2;
    private static int markTicks;

    /**
     * Always reads the overworld's data storage, whatever level is passed, so all dimensions share
     * one log and entries tell dimensions apart by their dim field; the first call creates an
     * empty log.
     */
    static RepairLog get(ServerLevel any) {
        return any.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RepairLog::new, RepairLog::load, null),
                "zentetra_additions_repairs");
    }

    /**
     * True when either the idle repair job or the repair bounty is enabled; && binds tighter than
     * ||, so each pair is checked on its own.
     */
    private static boolean logging() {
        return Config.on(Config.IDLE_ON) && Config.on(Config.IDLE_REPAIR)
                || Config.on(Config.BOUNTIES_ON) && Config.on(Config.BOUNTY_REPAIR);
    }

    /** Only logs damage while the mobGriefing rule is on. */
    static boolean monstersGrief(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /** Records the blocks a monster's explosion destroys. */
    static void onExplosion(ExplosionEvent.Detonate e) {
        // Client-side levels, servers with mobGriefing off and disabled repair features all record
        // nothing.
        if (!logging() || !(e.getLevel() instanceof ServerLevel level) || !monstersGrief(level)) return;
        Explosion ex = e.getExplosion();
        // At least one of the direct or indirect sources must be an Enemy, e.g. a creeper
        // exploding by itself.
        if (!(ex.getDirectSourceEntity() instanceof Enemy)
                && !(ex.getIndirectSourceEntity() instanceof Enemy)) return;
        // A blast with an Enemy source is still skipped when a player set it off.
        if (ex.getIndirectSourceEntity() instanceof Player) return;
        if (!ex.interactsWithBlocks()) return; // knockback only marks nothing
        // The state is read here while the block still stands, so each entry keeps what was there.
        for (BlockPos p : e.getAffectedBlocks()) record(level, p, level.getBlockState(p));
    }

    /** A monster breaking a block by itself. */
    static void onMobBreak(LivingDestroyBlockEvent e) {
        // A cancelled event leaves the block in place, so nothing is logged.
        if (!logging() || e.isCanceled() || !(e.getEntity().level() instanceof ServerLevel level)
                || !monstersGrief(level) || !(e.getEntity() instanceof Enemy)) return;
        record(level, e.getPos(), e.getState());
    }

    /**
     * Shared by both handlers; a position already in the log is ignored, so the first recorded
     * state wins.
     */
    private static void record(ServerLevel level, BlockPos pos, BlockState state) {
        // Air, fluids, fire, TNT and replaceable blocks are not worth putting back.
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.getBlock() instanceof BaseFireBlock || state.is(Blocks.TNT)
                || state.canBeReplaced()) return;
        VillageManager mgr;
        try {
            // Any exception from the village lookup is swallowed so the event goes on unharmed.
            mgr = VillageManagerRegistry.get(level.getServer()).findVillageAt(level, pos);
        } catch (RuntimeException nope) { return; } // a failed lookup records nothing
        // Blocks outside every village are not logged.
        if (mgr == null) return;
        RepairLog log = get(level);
        // Each position is recorded only once.
        String key = level.dimension().location() + "|" + pos.asLong();
        // The key has the same form keys() builds from stored entries, e.g. "minecraft:overworld|"
        // plus the packed position; add returns false for a repeat.
        if (!log.keys().add(key)) return;
        log.entries.add(new Entry(mgr.getVillageId(), level.dimension().location().toString(),
                pos.immutable(), state, level.getGameTime()));
        log.setDirty();
    }

    /** Live entries for one village, dropping the ones too old to matter. */
    List<Entry> forVillage(ServerLevel level, UUID village) {
        long now = level.getGameTime();
        boolean changed = false;
        List<Entry> out = new ArrayList<>();
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry x = it.next();
            // An entry expires when more than KEEP ticks old or when its time lies ahead of now,
            // e.g. at = 500 with now = 200; expired entries are removed for every village, not
            // only the one asked for.
            if (now - x.at() > KEEP || now < x.at()) { it.remove(); changed = true; }
            else if (x.village().equals(village) && x.dim().equals(level.dimension().location().toString()))
                out.add(x);
        }
        // keys is cleared so removed positions can be recorded again.
        if (changed) { setDirty(); keys = null; }
        return out;
    }

    /** The centres of the biggest spots as coordinates with their block counts, for display. */
    static String where(List<Entry> list) {
        List<List<Entry>> spots = spots(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(3, spots.size()); i++) {
            List<Entry> s = spots.get(i);
            long sx = 0, sy = 0, sz = 0;
            for (Entry y : s) { sx += y.pos().getX(); sy += y.pos().getY(); sz += y.pos().getZ(); }
            // With spots of 5, 2, 1 and 1 blocks the second is preceded by ", ", the third by "
            // and ", and the tail then adds ", and 1 smaller spot".
            if (i > 0) out.append(i == Math.min(3, spots.size()) - 1 ? " and " : ", ");
            // Coordinates are rounded means of the spot's blocks, e.g. x values 10, 11 and 13 give
            // 11.
            out.append(Math.round(sx / (double) s.size())).append(' ')
               .append(Math.round(sy / (double) s.size())).append(' ')
               .append(Math.round(sz / (double) s.size())).append(" (").append(s.size())
               .append(s.size() == 1 ? " block)" : " blocks)");
        }
        if (spots.size() > 3) out.append(", and ").append(spots.size() - 3)
                .append(" smaller spot").append(spots.size() == 4 ? "" : "s");
        return out.toString();
    }

    /** Nearby blocks grouped together, biggest knot first. */
    static List<List<Entry>> spots(List<Entry> list) {
        // Single greedy pass: each entry joins the first spot holding any block within Manhattan
        // distance 8, else starts a new spot; spots are never merged afterwards, so grouping
        // depends on input order.
        List<List<Entry>> spots = new ArrayList<>();
        for (Entry x : list) {
            List<Entry> into = null;
            for (List<Entry> s : spots) {
                // Example: (0,64,0) and (5,64,3) are 8 apart and join; (0,64,0) and (9,64,0) are 9
                // apart and do not.
                for (Entry y : s) if (y.pos().distManhattan(x.pos()) <= 8) { into = s; break; }
                if (into != null) break;
            }
            if (into == null) { into = new ArrayList<>(); spots.add(into); }
            into.add(x);
        }
        // Descending by size; List.sort is stable, so equal-sized spots keep first-seen order.
        spots.sort((a, b) -> b.size() - a.size());
        return spots;
    }

    /** The item that puts a broken block back: dirt for the ground blocks, otherwise the block's item. */
    static Item standIn(BlockState s) {
        // All five ground blocks map to dirt, so placing dirt counts as putting any of them back.
        if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM)
                || s.is(Blocks.DIRT_PATH) || s.is(Blocks.FARMLAND)) return Items.DIRT;
        return s.getBlock().asItem();
    }

    /** Is `placed` the broken block, or the block of its stand-in item? */
    static boolean putsBack(BlockState broken, BlockState placed) {
        return placed.getBlock() == broken.getBlock()
                || placed.getBlock().asItem() == standIn(broken);
    }

    /** Players with OUR ghost markers on, so we know which ones to clear when the job ends. */
    private static final Set<UUID> marked = new HashSet<>();
    /**
     * Lazy cache of dim|packed-position strings for all entries, null until keys() builds it.
     */
    private Set<String> keys;

    /** Keep every worried player's holes lit. Runs every 40 ticks, and only does
     * anything when MenuExpander is present. */
    static void tickMarkers(MinecraftServer server) {
        // Work happens on every 40th call while MenuExpander is present.
        if (++markTicks < 40 || !MenuExpanderBridge.present()) return;
        markTicks = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Set<UUID> villages = Bounties.repairsTaken(p);
            // Living targets of taken champion bounties get beams as well.
            List<BlockPos> hunted = new ArrayList<>();
            for (UUID id : Bounties.championsTaken(p)) {
                Entity e = p.serverLevel().getEntity(id);
                // getEntity searches only the player's current level, so targets in other
                // dimensions get no beam.
                if (e != null && e.isAlive()) hunted.add(e.blockPosition());
            }
            // Champion targets only: beams without ghost blocks, and the player is remembered as
            // marked.
            if (villages.isEmpty() && !hunted.isEmpty()) {
                marked.add(p.getUUID());
                MenuExpanderBridge.repairMarks(p, hunted, List.of(), List.of());
                continue;
            }
            if (villages.isEmpty()) {
                // Sends an empty update only if the player was marked before, so idle players are
                // not messaged every cycle.
                if (marked.remove(p.getUUID())) MenuExpanderBridge.repairMarks(p, List.of(), List.of(), List.of());
                continue;
            }
            ServerLevel level = p.serverLevel();
            String dim = level.dimension().location().toString();
            List<Entry> open = new ArrayList<>();
            // get(level) yields the same overworld log for any level; the dim check limits entries
            // to the player's dimension.
            for (Entry x : get(level).entries)
                if (villages.contains(x.village()) && x.dim().equals(dim)
                        && level.getBlockState(x.pos()).canBeReplaced()) open.add(x);
            // Hunted targets come first, so they take beams before any spot does.
            List<BlockPos> beams = new ArrayList<>(hunted);
            List<BlockPos> blocks = new ArrayList<>();
            List<BlockState> states = new ArrayList<>();
            for (List<Entry> s : spots(open)) {
                long sx = 0, sz = 0;
                int low = Integer.MAX_VALUE;
                for (Entry y : s) { sx += y.pos().getX(); sz += y.pos().getZ();
                    low = Math.min(low, y.pos().getY()); }
                // A beam sits at the floored mean x and z of the spot and at its lowest y; spots
                // come biggest first, so the largest get the 16 beams.
                if (beams.size() < 16)   // at most 16 beams
                    beams.add(new BlockPos((int) Math.floor(sx / (double) s.size()), low,
                            (int) Math.floor(sz / (double) s.size())));
            }
            // Ghost blocks only for the nearest holes within 64 blocks, at most 512 of them.
            open.sort(Comparator.comparingDouble(x -> x.pos().distSqr(p.blockPosition())));
            for (Entry x : open) {
                // Sorted nearest first, so the first entry beyond 64 blocks (distSqr over 4,096)
                // or the 512th ends the loop.
                if (blocks.size() >= 512 || x.pos().distSqr(p.blockPosition()) > 64 * 64) break;
                blocks.add(x.pos());
                // blocks and states stay index-aligned: states[i] is what stood at blocks[i].
                states.add(x.state());
            }
            marked.add(p.getUUID());
            MenuExpanderBridge.repairMarks(p, beams, blocks, states);
        }
    }

    /**
     * Record equality compares all fields, so only an identical entry is removed.
     */
    void done(Entry x) {
        if (entries.remove(x)) { setDirty(); keys = null; }
    }

    /**
     * Rebuilt from entries on first use after a removal; record adds to the returned set directly.
     */
    Set<String> keys() {
        if (keys == null) {
            keys = new HashSet<>();
            for (Entry x : entries) keys.add(x.dim() + "|" + x.pos().asLong());
        }
        return keys;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag list = new ListTag();
        for (Entry x : entries) {
            CompoundTag t = new CompoundTag();
            t.putUUID("v", x.village()); t.putString("d", x.dim());
            // Position is packed into one long and restored with BlockPos.of in load.
            t.putLong("p", x.pos().asLong());
            t.put("s", NbtUtils.writeBlockState(x.state()));
            t.putLong("t", x.at());
            list.add(t);
        }
        tag.put("entries", list);
        tag.putInt("rules", RULES);
        return tag;
    }

    private static RepairLog load(CompoundTag tag, HolderLookup.Provider reg) {
        RepairLog log = new RepairLog();
        // A log kept under older rules is dropped rather than read.
        if (tag.getInt("rules") < RULES) { log.setDirty(); return log; }
        HolderLookup.RegistryLookup<Block> blocks =
                reg.lookupOrThrow(Registries.BLOCK);
        for (Tag element : tag.getList("entries", 10)) {
            CompoundTag t = (CompoundTag) element;
            log.entries.add(new Entry(t.getUUID("v"), t.getString("d"),
                    BlockPos.of(t.getLong("p")), NbtUtils.readBlockState(blocks, t.getCompound("s")),
                    t.getLong("t")));
        }
        return log;
    }
}
