// Stand-in for the host villages mod: RoomScan, a building token hung in an item frame registers the room around the
// frame as that kind of building of the village whose land holds it (plain: the air reached from the frame, or for a frame
// hung outside by a door that behind the door, a door counting as wall, is the room, unless it reaches the open sky or
// grows past a cap; the beds, chests and stations on its walls and floor are the building's, as a kind of building holds
// them, and count as room when its door is looked for).
package com.alex.test.village.building;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.tokens.ItemFrameTokenRegistry;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public class RoomScan {
    /** The most air a room holds: a scan that reaches more found no closed room. */
    public static final int MAX_CELLS = 2048;

    /**
     * The player hangs the building token in an item frame at the block: the room around it becomes a building of the
     * token's kind in the village whose land holds the frame. Null (the player told why) when it can't be.
     */
    public static Building hang(ServerLevel level, ServerPlayer player, ItemStack token, BlockPos at) {
        Constructor<? extends Building> kind = kind(token);
        VillageManager village = VillageManagerRegistry.get(level.getServer()).findVillageAt(level, at);
        Set<BlockPos> air = kind == null || village == null ? null : air(level, at);
        if (kind != null && village != null)   // a frame hung outside by a door: the room behind the door
            for (BlockPos d : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1)))
                for (Direction s : Direction.Plane.HORIZONTAL)
                    if (air == null && level.getBlockState(d).getBlock() instanceof DoorBlock
                            && level.getBlockState(d.above().relative(s)).isAir()) air = air(level, d.above().relative(s));
        Set<BlockPos> sides = new LinkedHashSet<>();
        if (air != null)
            for (BlockPos p : air) for (Direction d : Direction.values()) if (!air.contains(p.relative(d))) sides.add(p.relative(d));
        Set<BlockPos> near = new LinkedHashSet<>(sides);   // the cells touching the room's air and what it holds
        for (BlockPos p : sides) if (holds(level.getBlockState(p))) for (Direction d : Direction.values()) near.add(p.relative(d));
        BlockPos door = near.stream().filter(p -> level.getBlockState(p).getBlock() instanceof DoorBlock).findFirst().orElse(null);
        String why = kind == null ? "That token doesn't mark a room."
                : village == null ? "A room is registered on a village's land."
                : air == null ? "The room isn't closed: it needs walls, a floor and a roof all round (a door counts as wall)."
                : door == null ? "The room has no door." : null;
        if (why != null) {
            player.sendSystemMessage(Component.literal(why));
            return null;
        }
        Direction side = Direction.getNearest(player.getX() - at.getX() - 0.5, 0, player.getZ() - at.getZ() - 0.5);
        ItemFrame frame = new ItemFrame(level, at, side);
        frame.setItem(token.split(1), false);
        level.addFreshEntity(frame);
        IntSummaryStatistics x = air.stream().mapToInt(BlockPos::getX).summaryStatistics(),
                y = air.stream().mapToInt(BlockPos::getY).summaryStatistics(),
                z = air.stream().mapToInt(BlockPos::getZ).summaryStatistics();
        BlockPos min = new BlockPos(x.getMin() - 1, y.getMin() - 1, z.getMin() - 1),
                max = new BlockPos(x.getMax() + 1, y.getMax() + 1, z.getMax() + 1);
        Building b;
        try {
            b = kind.newInstance(frame.getUUID(), at, min, max, door, name(kind.getDeclaringClass()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (BlockPos p : sides) hold(level, b, p);
        village.addBuilding(b);
        player.sendSystemMessage(Component.literal(b.getDisplayName() + " registered in " + village.getName() + "."));
        return b;
    }

    /** The kind of building the token marks (House for every house token, Storage for the storage room's, Merchant
     *  Stall for the stall's), or null when no room kind goes by it. */
    private static Constructor<? extends Building> kind(ItemStack token) {
        if (!ItemFrameTokenRegistry.isToken(token)) return null;
        String id = token.getItem().getIdString();
        String path = id.substring(id.indexOf(':') + 1).replaceFirst("^\\d+_bed_", "")
                .replace("storage_room", "storage").replace("stall", "merchant_stall");
        StringBuilder cls = new StringBuilder(Building.class.getPackageName()).append('.');
        for (String w : path.split("_")) cls.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        try {
            return Class.forName(cls + "Building").asSubclass(Building.class)
                    .getConstructor(UUID.class, BlockPos.class, BlockPos.class, BlockPos.class, BlockPos.class, String.class);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** "MerchantStallBuilding" to "Merchant Stall". */
    private static String name(Class<?> kind) {
        return kind.getSimpleName().replaceFirst("Building$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " ");
    }

    /** The air reached from the block (the frame's, or one beside the cell over a door), through cells a block doesn't
     *  fill (a door and the cell over it count as wall); null when it reaches the open sky or more than MAX_CELLS. */
    private static Set<BlockPos> air(ServerLevel level, BlockPos at) {
        Set<BlockPos> air = new LinkedHashSet<>(Set.of(at.immutable()));
        ArrayDeque<BlockPos> todo = new ArrayDeque<>(air);
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            if (air.size() > MAX_CELLS || level.canSeeSky(p)) return null;
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                BlockState s = level.getBlockState(q);
                if (s.getCollisionShape(level, q).isEmpty() && !(s.getBlock() instanceof DoorBlock)
                        && !(level.getBlockState(q.below()).getBlock() instanceof DoorBlock) && air.add(q)) todo.add(q);
            }
        }
        return air;
    }

    /** Whether a room holds the block (a bed, chest, barrel, bookshelf or station) rather than having it as wall. */
    private static boolean holds(BlockState s) {
        return s.getBlock() instanceof BedBlock || Stream.of(Blocks.CHEST, Blocks.BARREL, Blocks.BOOKSHELF, Blocks.FURNACE,
                Blocks.CAMPFIRE, Blocks.CRAFTING_TABLE, Blocks.ANVIL, Blocks.SMITHING_TABLE).anyMatch(s::is);
    }

    /** A bed, chest or station on the room's sides, held as its kind of building holds it: a bed by its head, a
     *  Storage's chests, a Kitchen's heat and crafting table, a Forge's furnaces, anvil and smithing table; other chests,
     *  barrels and bookshelves as work blocks. */
    private static void hold(ServerLevel level, Building b, BlockPos p) {
        BlockState s = level.getBlockState(p);
        if (s.getBlock() instanceof BedBlock) {
            BlockPos head = s.getValue(BedBlock.PART) == BedPart.HEAD ? p : p.relative(s.getValue(BedBlock.FACING));
            if (b.getFunctionalBlocks().contains(head)) return;   // its other half was met first
            if (b instanceof HouseBuilding house) house.addBed(head);
            else b.addFunctionalBlock(head);
            if (b instanceof BarracksBuilding x) x.getBeds().add(head);
            else if (b instanceof TownHallBuilding x) x.getBeds().add(head);
            else if (b instanceof MageTowerBuilding x) x.getBeds().add(head);
        } else if (b instanceof StorageBuilding st && (s.is(Blocks.CHEST) || s.is(Blocks.BARREL))) st.addChest(p);
        else if (b instanceof KitchenBuilding k && s.is(Blocks.FURNACE)) k.addHeat(KitchenBuilding.HeatSource.FURNACE, p);
        else if (b instanceof KitchenBuilding k && s.is(Blocks.CAMPFIRE)) k.addHeat(KitchenBuilding.HeatSource.CAMPFIRE, p);
        else if (b instanceof KitchenBuilding k && s.is(Blocks.CRAFTING_TABLE)) k.addCraftingTable(p);
        else if (b instanceof ForgeBuilding f && s.is(Blocks.FURNACE)) f.addFurnace(p);
        else if (b instanceof ForgeBuilding f && s.is(Blocks.ANVIL)) f.setAnvil(p);
        else if (b instanceof ForgeBuilding f && s.is(Blocks.SMITHING_TABLE)) f.addSmithingTable(p);
        else if (s.is(Blocks.CHEST) || s.is(Blocks.BARREL) || s.is(Blocks.BOOKSHELF)) b.addFunctionalBlock(p);
    }
}
