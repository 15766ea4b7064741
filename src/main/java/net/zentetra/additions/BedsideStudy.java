/*
 * Every 100 server ticks, while the feature is on, tick sweeps each village's sleeping villagers
 * and counts how often each is seen asleep in their own bed during the current night. On the 36th
 * sighting in a night it makes one read attempt. That attempt builds the bed-to-shelf assignment
 * with shelves, at most once per village per sweep, and read adds capped Intelligence, saves it
 * and writes a diary line. The static seen map carries counts between sweeps and is pruned
 * periodically. count reuses shelves to report how many loaded beds have a shelf.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.stats.VillagerSkills;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.Tags;

/**
 * Villagers who sleep long enough in their own bed during a night read from a
 * bookshelf beside that bed once, gaining some Intelligence up to the configured cap.
 * A chiseled bookshelf holding at least three books gives the chiseled rate.
 */
final class BedsideStudy {

    /** Sleep checks within one night before a villager gets to read. */
    private static final int CHECKS_FOR_A_NIGHT = 36;

    /**
     * Advances on every server tick, even while the feature is off, because ++ticks runs before
     * on(); it drives both the 100-tick sweep and the 6000-tick pruning, so pruning happens once
     * every 60 sweeps.
     */
    private static int ticks;

    /**
     * Immutable: tick replaces the entry on every sighting rather than editing it.
     */
    private record Seen(long night, int count, boolean awarded) {}

    /** Per villager: the night, how often they were seen asleep in it, and whether they read. */
    private static final Map<UUID, Seen> seen = new HashMap<>();

    private BedsideStudy() {}

    static boolean on() {
        return Config.on(Config.BEDSIDE_ON);
    }

    static void tick(MinecraftServer server) {
        // With 36 checks at 100-tick spacing, a villager needs 3600 ticks of observed sleep in one
        // night before reading.
        if (++ticks % 100 != 0 || !on()) return;
        Set<UUID> asleep = new HashSet<>();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null) continue;
            // Nights are numbered so that one night spans the day boundary.
            long night = Math.floorDiv(level.getDayTime() + 12000L, 24000L);
            Map<UUID, Shelf> shelves = null; // computed lazily — most sweeps find no reader
            for (VillagerModel model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                if (npc == null || !npc.isAlive() || !npc.isSleeping() || model.brain() == null) continue;
                // Recorded before the own-bed check, so anyone sleeping keeps their entry through
                // pruning even if asleep elsewhere.
                asleep.add(model.npcId);
                // Only sleep in the villager's own assigned bed counts.
                if (!asleepInOwnBed(mgr, model, npc)) continue;
                Seen s = seen.get(model.npcId);
                // A missing entry or an entry from an earlier night starts fresh, resetting both
                // the count and the awarded flag.
                if (s == null || s.night() != night) s = new Seen(night, 0, false);
                s = new Seen(night, s.count() + 1, s.awarded());
                if (!s.awarded() && s.count() >= CHECKS_FOR_A_NIGHT) {
                    if (shelves == null) shelves = shelves(level, mgr);
                    Shelf shelf = shelves.get(model.npcId);
                    if (shelf != null) read(level, mgr, model, shelf);
                    // Marked awarded even when no shelf was found, so the shelf search runs at
                    // most once per villager per night.
                    s = new Seen(night, s.count(), true);
                }
                seen.put(model.npcId, s);
            }
        }
        // Bound the map: drop villagers not seen asleep in this sweep.
        if (ticks % 6000 == 0) seen.keySet().retainAll(asleep);
    }

    /**
     * True when the villager sleeps in their assigned bed. If the village's own check
     * is unavailable, falls back to comparing the sleeping position with the assigned bed.
     */
    private static boolean asleepInOwnBed(VillageManager mgr, VillagerModel model, NpcEntity npc) {
        // If the village check throws or can't be linked, the fallback accepts a sleeping position
        // within squared distance 2 of the assigned bed, e.g. one block away on an axis (1) or
        // diagonally in the same layer (2).
        try {
            return mgr.isSleepingInAssignedBed(model);
        } catch (RuntimeException | LinkageError unresolvedHook) {
            BlockPos bed = mgr.getAssignedBed(model.npcId);
            return bed != null && npc.getSleepingPos()
                    .map(p -> p.distSqr(bed) <= 2.0).orElse(false);
        }
    }

    /** The bookshelf a bed studies from, and whether it's a filled chiseled one. */
    record Shelf(BlockPos pos, boolean chiseled) {}

    /**
     * Which bookshelf each villager's bed studies from, so a shelf is never shared:
     * beds claim shelves in order of their position, each taking the first free
     * bookshelf beside the bed, with a chiseled shelf holding at least three books
     * winning over a plain one. Only beds in loaded chunks are considered.
     */
    static Map<UUID, Shelf> shelves(ServerLevel level, VillageManager mgr) {
        Map<UUID, Shelf> out = new HashMap<>();
        List<Map.Entry<UUID, BlockPos>> beds = new ArrayList<>();
        for (VillagerModel model : mgr.getVillagers()) {
            BlockPos bed = mgr.getAssignedBed(model.npcId);
            if (bed != null && level.isLoaded(bed)) beds.add(Map.entry(model.npcId, bed));
        }
        // Sorting by packed position makes the result independent of villager order; a bed earlier
        // in this order wins any shelf two beds could both reach.
        beds.sort(Comparator.comparingLong(e -> e.getValue().asLong()));
        Set<BlockPos> taken = new HashSet<>();
        for (Map.Entry<UUID, BlockPos> e : beds) {
            Shelf best = null;
            for (BlockPos p : around(level, e.getValue())) {
                if (taken.contains(p)) continue;
                BlockState s = level.getBlockState(p);
                // A chiseled shelf with fewer than three books isn't taken here; it can still
                // count as a plain shelf only if it passes the next check.
                if (s.is(Blocks.CHISELED_BOOKSHELF) && books(s) >= 3) {
                    best = new Shelf(p, true);
                    break; // a filled chiseled shelf always wins
                }
                // Keeps the first plain shelf in around() order, but the loop goes on in case a
                // filled chiseled shelf comes later.
                if (best == null && (s.is(Blocks.BOOKSHELF) || s.is(Tags.Blocks.BOOKSHELVES))) {
                    best = new Shelf(p, false);
                }
            }
            if (best != null) {
                taken.add(best.pos());
                out.put(e.getKey(), best);
            }
        }
        return out;
    }

    /** Blocks beside either half of the bed, at bed level and one above. */
    private static List<BlockPos> around(ServerLevel level, BlockPos bed) {
        // Mutable so the second half can be appended.
        List<BlockPos> halves = new ArrayList<>(List.of(bed));
        BlockState state = level.getBlockState(bed);
        if (state.getBlock() instanceof BedBlock) {
            // FACING points from foot toward head, so the foot steps along it and the head steps
            // against it to reach the other half.
            Direction towardOther = state.getValue(BedBlock.PART) == BedPart.FOOT
                    ? state.getValue(BedBlock.FACING)
                    : state.getValue(BedBlock.FACING).getOpposite();
            halves.add(bed.relative(towardOther));
        }
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos half : halves) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos p = half.relative(d).above(dy);
                    // For a two-block bed, 2 halves × 4 directions × 2 heights give 16 positions;
                    // the two that are the other half at bed level are dropped, leaving 14. A
                    // non-bed block gives 8.
                    if (!halves.contains(p) && !out.contains(p)) out.add(p);
                }
            }
        }
        return out;
    }

    private static int books(BlockState s) {
        int n = 0;
        // Counts the occupied slot properties of the chiseled shelf's state.
        for (BooleanProperty prop : ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES) {
            if (s.getValue(prop)) n++;
        }
        return n;
    }

    private static void read(ServerLevel level, VillageManager mgr, VillagerModel model, Shelf shelf) {
        float amount = (float) (shelf.chiseled()
                ? Config.BEDSIDE_CHISELED.get() : Config.BEDSIDE_PER_NIGHT.get()).doubleValue();
        float cap = Config.BEDSIDE_MAX.get().floatValue();
        VillagerSkills skills = model.brain().skills();
        // The returned gain drives both the early return and the logged amount.
        float added = Intelligence.addCapped(skills, amount, cap);
        if (added <= 0) return; // at the cap (or the amount is set to zero)
        NpcEntity npc = model.puppet();
        // Skills are written to brain data only when the entity is present; otherwise the gain
        // stays on the model's skills object alone.
        if (npc != null) skills.save(npc.getBrainData());
        try {
            // A diary failure is swallowed, so the gain and save stand regardless.
            model.brain().diary().log(VillagerDiary.ts(level) + " read before bed"
                    + (shelf.chiseled() ? " (chiseled bookshelf)" : "") + ": +"
                    + String.format(Locale.ROOT, "%.2f", added)
                    + " intelligence, now " + Math.round(skills.intelligence()));
        } catch (RuntimeException | LinkageError ignored) { }
        FixLog.once("Villagers read at their bedside bookshelf at night");
    }

    /**
     * Loaded assigned beds in the village, and beds with a bookshelf to study from:
     * {beds, studying}.
     */
    static int[] count(VillageManager mgr) {
        ServerLevel level = mgr.getLevel();
        if (level == null) return new int[] { 0, 0 };
        int beds = 0;
        for (VillagerModel model : mgr.getVillagers()) {
            BlockPos bed = mgr.getAssignedBed(model.npcId);
            if (bed != null && level.isLoaded(bed)) beds++;
        }
        // The second number comes from the same assignment as reading, so it counts beds with a
        // shelf whether or not anyone sleeps there.
        return new int[] { beds, shelves(level, mgr).size() };
    }

}
