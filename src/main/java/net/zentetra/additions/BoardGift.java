/*
 * Places one Bounty Board per village, tracked by the boardGiven set in Bounties.Data. check()
 * looks up the board block, centres on the Town Hall door or the bell and needs the surrounding
 * area loaded. A board already in range is recorded as given. Otherwise it tries the waystone, the
 * hall and the bell as anchors, scores candidate spots around each and places the board at the
 * first anchor that has one. It then records the village and tells online leaders. recheck()
 * clears the village's entry and runs check() again.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

/**
 * Zentetra: puts a Bounty Board up once per village, near the waystone, the
 * Town Hall or the bell, tried in that order.
 *
 * A village that already has a board nearby counts as given and gets none. A
 * spot needs solid ground and headroom, must not be by a door or in a narrow
 * path, and is preferred close to the anchor, level with it, with a wall at its
 * back and under open sky.
 */
final class BoardGift {

    /**
     * Horizontal radius in blocks for both the load check and the existing-board scan.
     */
    private static final int LOOK = 24;

    private BoardGift() {}

    static boolean check(ServerLevel level, VillageManager mgr, Bounties.Data d) {
        // check() returns true only when the village ends up recorded in boardGiven.
        if (!Config.on(Config.FOUNDING_BOARD)) return false;
        if (d.boardGiven.contains(mgr.getVillageId())) return false;
        net.minecraft.world.level.block.Block board = BuiltInRegistries.BLOCK.get(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "zentetra_menu_expander", "bounty_board"));
        // The block registry returns air for an unknown name, so a missing board block means no
        // board.
        if (board == net.minecraft.world.level.block.Blocks.AIR) return false;

        // Centre on the Town Hall door, or on the bell if there is no hall.
        BlockPos hall = null;
        // Takes the first valid Town Hall with a door, in the order the buildings are listed.
        for (Building b : mgr.getBuildings())
            if (b instanceof com.alex.test.village.building.TownHallBuilding
                    && b.isValid() && b.getDoorPos() != null) { hall = b.getDoorPos(); break; }
        BlockPos bell = mgr.getBellPos();
        BlockPos middle = hall != null ? hall : bell;
        if (middle == null) return false;
        // Only the two x/z corners at the centre's height, 24 blocks out, are tested for loaded
        // chunks.
        if (!level.hasChunksAt(middle.offset(-LOOK, 0, -LOOK), middle.offset(LOOK, 0, LOOK)))
            return false;

        // A board already standing counts as given; nothing is placed.
        BlockPos there = hasBoard(level, middle, board);
        if (there != null) {
            d.boardGiven.add(mgr.getVillageId());
            Log.info("Bounties: " + VillageAudience.name(mgr)
                + " already has a Bounty Board at " + there.toShortString()
                + ", so none was given");
            return true;
        }

        BlockPos waystone = hall == null ? null : waystone(level, hall);

        BlockPos at = null;
        BlockPos used = null;
        // Anchors are tried in this order and the first one with a spot wins. A null anchor is
        // skipped.
        for (BlockPos anchor : new BlockPos[] {waystone, hall, bell}) {
            if (anchor == null) continue;
            at = spot(level, anchor, board);
            if (at != null) {
                place(level, at, anchor, board);
                used = anchor;
                // Errors from marking navigation dirty are ignored, so the board stays placed and
                // recorded.
                try { mgr.markNavigationDirtyAt(at); } catch (RuntimeException | LinkageError ignored) {}
                break;
            }
        }
        // Returning without recording leaves the village to be tried again on a later check.
        if (at == null) return false;
        d.boardGiven.add(mgr.getVillageId());
        Log.info("Bounties: gave " + VillageAudience.name(mgr)
            + " a Bounty Board at " + at.toShortString());

        // Tell each online leader of the village where it went.
        for (net.minecraft.server.level.ServerPlayer p
                : level.getServer().getPlayerList().getPlayers())
            if (Standing.leader(mgr, p.getUUID()))
                p.sendSystemMessage(net.minecraft.network.chat.Component
                    .literal(VillageAudience.startName(mgr) + " has a Bounty Board now, by the "
                        + (used == waystone ? "waystone"
                            : used == hall ? "Town Hall" : "bell")
                        + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                        + ". Right-click it to see what the village needs.")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        return true;
    }

    /** Is there already a board in the area around the centre? */
    private static BlockPos hasBoard(ServerLevel level, BlockPos c, net.minecraft.world.level.block.Block board) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans 17 layers of 49 by 49 blocks, about 40,800 states, and returns the first board
        // found.
        for (int y = -8; y <= 8; y++)
            for (int x = -LOOK; x <= LOOK; x++)
                for (int z = -LOOK; z <= LOOK; z++)
                    if (level.getBlockState(m.setWithOffset(c, x, y, z)).is(board))
                        return m.immutable();
        return null;
    }

    /**
     * The command: forget that a board was given to the nearby village and check
     * again. A board that is already there is reported rather than replaced.
     */
    static int recheck(net.minecraft.server.level.ServerPlayer p) {
        // Returns 1 when the village ends up recorded, whether a board was placed or one was
        // found, and 0 otherwise.
        VillageManager mgr = Bounties.villageNear(p);
        if (mgr == null || !(mgr.getLevel() instanceof ServerLevel level)) {
            p.sendSystemMessage(net.minecraft.network.chat.Component
                .literal("Stand in a village.").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return 0;
        }
        Bounties.Data d = Bounties.Data.get(p.server);
        // Removed first so that check() does not stop at the given-before test.
        d.boardGiven.remove(mgr.getVillageId());
        check(level, mgr, d);
        // Marks the data changed so the edited boardGiven set is saved.
        d.setDirty();
        if (!d.boardGiven.contains(mgr.getVillageId())) {
            p.sendSystemMessage(net.minecraft.network.chat.Component
                .literal("No Bounty Board was put up: no free spot by the waystone, "
                    + "Town Hall or bell, or the area isn't loaded. It's tried again every 30 seconds.")
                .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return 0;
        }
        p.sendSystemMessage(net.minecraft.network.chat.Component
            .literal("Checked " + VillageAudience.inName(mgr)
                + "'s Bounty Board (see the line above, or the server log if it already had one).")
            .withStyle(net.minecraft.ChatFormatting.GRAY));
        return 1;
    }

    /**
     * The lowest block of the waystone nearest the Town Hall, or null. Found by a
     * registry name containing "waystone".
     */
    private static BlockPos waystone(ServerLevel level, BlockPos hall) {
        BlockPos best = null;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Looks within 16 blocks of the hall door on x and z and 4 on y, matching any block whose
        // registry path contains "waystone".
        for (int y = -4; y <= 4; y++)
            for (int x = -16; x <= 16; x++)
                for (int z = -16; z <= 16; z++) {
                    net.minecraft.world.level.block.state.BlockState s =
                        level.getBlockState(m.setWithOffset(hall, x, y, z));
                    if (s.isAir()) continue;
                    if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock())
                            .getPath().contains("waystone")) continue;
                    BlockPos p = m.immutable();
                    // Walk down to the bottom block of a tall waystone.
                    while (level.getBlockState(p.below()).getBlock() == s.getBlock())
                        p = p.below();
                    // Keeps the bottom block nearest the hall by squared distance.
                    if (best == null || p.distSqr(hall) < best.distSqr(hall)) best = p;
                }
        return best;
    }

    private static BlockPos spot(ServerLevel level, BlockPos anchor, net.minecraft.world.level.block.Block board) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Searches an 11 by 5 by 11 box. Positions less than 2 blocks out on x and z are skipped,
        // which leaves a ring around the anchor.
        for (int y = -2; y <= 2; y++)
            for (int x = -5; x <= 5; x++)
                for (int z = -5; z <= 5; z++) {
                    int flat = Math.max(Math.abs(x), Math.abs(z));
                    // Skip the blocks right next to the anchor.
                    if (flat < 2) continue;
                    BlockPos p = anchor.offset(x, y, z);
                    // The spot needs air at body and head height and a floor with a sturdy top.
                    if (!level.getBlockState(p).isAir()) continue;
                    if (!level.getBlockState(p.above()).isAir()) continue;
                    if (!level.getBlockState(p.below()).isFaceSturdy(
                            level, p.below(), Direction.UP)) continue;
                    // A wall at the back is preferred, not required.
                    Direction face = facing(p, anchor);
                    BlockPos back = p.relative(face.getOpposite());
                    boolean wall = level.getBlockState(back).isFaceSturdy(level, back, face);
                    // The block in front, towards the anchor, must be air.
                    if (!level.getBlockState(p.relative(face)).isAir()) continue;
                    // Keep the front free and stay away from doors.
                    if (level.getBlockState(p.relative(face)).getBlock()
                            instanceof net.minecraft.world.level.block.DoorBlock) continue;
                    if (nearDoorLine(level, p)) continue;
                    // Do not block a one-wide path.
                    if (inNarrowPath(level, p)) continue;
                    // Closer to the anchor is better, and so is being level with it.
                    double score = Math.sqrt(p.distSqr(anchor)) + Math.abs(y) * 2
                        + (wall ? 0 : 3)
                        // Prefer open sky.
                        + (level.canSeeSky(p) ? 0 : 4);
                    if (score < bestScore) { bestScore = score; best = p; }
                }
        return best;
    }

    /** A door within four blocks in any horizontal direction, from one below to one above. */
    private static boolean nearDoorLine(ServerLevel level, BlockPos p) {
        // Checks four directions, four distances and three heights, 48 blocks in all.
        for (Direction d : Direction.Plane.HORIZONTAL)
            for (int k = 1; k <= 4; k++)
                for (int y = -1; y <= 1; y++)
                    if (level.getBlockState(p.relative(d, k).above(y)).getBlock()
                            instanceof net.minecraft.world.level.block.DoorBlock) return true;
        return false;
    }

    /** A one-wide path: walkable on two opposite sides and not on the other two. */
    private static boolean inNarrowPath(ServerLevel level, BlockPos p) {
        // Example: standable ground to the north and south with the east and west blocked counts
        // as a north–south path one block wide.
        boolean ns = walkable(level, p.north()) && walkable(level, p.south())
            && !walkable(level, p.east()) && !walkable(level, p.west());
        boolean ew = walkable(level, p.east()) && walkable(level, p.west())
            && !walkable(level, p.north()) && !walkable(level, p.south());
        return ns || ew;
    }

    /** Can one stand here: air to stand in and solid under it, within a step. */
    private static boolean walkable(ServerLevel level, BlockPos p) {
        // A neighbour counts if a spot one below, level with or one above it has two
        // collision-free blocks over a floor with a sturdy top.
        for (int y = -1; y <= 1; y++) {
            BlockPos q = p.above(y);
            if (level.getBlockState(q).getCollisionShape(level, q).isEmpty()
                    && level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()
                    && level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP))
                return true;
        }
        return false;
    }

    /** Turned towards the anchor. */
    private static Direction facing(BlockPos at, BlockPos anchor) {
        int dx = anchor.getX() - at.getX();
        int dz = anchor.getZ() - at.getZ();
        // Ties where |dx| equals |dz| go to east or west; for example, dx=3 and dz=-3 give EAST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static void place(ServerLevel level, BlockPos at, BlockPos anchor,
                              net.minecraft.world.level.block.Block board) {
        net.minecraft.world.level.block.state.BlockState s = board.defaultBlockState();
        // Facing is set only if the board block has that property.
        if (s.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING))
            s = s.setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                facing(at, anchor));
        // Pick the notes variant from the position.
        net.minecraft.world.level.block.state.properties.Property<?> np =
            s.getBlock().getStateDefinition().getProperty("notes");
        // Shifts a position seed and takes it mod 8, giving a value from 0 to 7. The same spot
        // always gets the same value.
        if (np instanceof net.minecraft.world.level.block.state.properties.IntegerProperty ip)
            s = s.setValue(ip, (int) Math.floorMod(
                net.minecraft.util.Mth.getSeed(at.getX(), at.getY(), at.getZ()) >> 7, 8L));
        // Let the state match its neighbours.
        s = net.minecraft.world.level.block.Block.updateFromNeighbourShapes(s, level, at);
        level.setBlockAndUpdate(at, s);
    }
}
