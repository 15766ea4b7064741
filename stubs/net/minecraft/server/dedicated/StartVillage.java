// The start's world (stand-in dedicated server, not a Minecraft class): a small village built through the host
// stand-in's constructors, as the host would have left it, with its villagers, ranch animals and an operator player.
package net.minecraft.server.dedicated;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.HouseBuilding;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class StartVillage {
    public static final String NAME = "Oakbrook";
    public static final BlockPos BELL = new BlockPos(0, 65, 0);
    /** Where the operator stands: beside the bell, inside the village. */
    public static final BlockPos PLAYER_POS = new BlockPos(2, 65, 2);
    private static final int GROUND = 64;

    private StartVillage() {}

    /** Fixed ids, so that saved data in the run folder matches the village on the next start. */
    public static UUID id(String what) {
        return UUID.nameUUIDFromBytes(("start:" + what).getBytes(StandardCharsets.UTF_8));
    }

    /** Builds the village in the level for the owner, and registers it with the host's registry. */
    public static VillageManager build(ServerLevel level, UUID ownerId, String ownerName) {
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++) level.setBlockAndUpdate(new BlockPos(x, GROUND, z), Blocks.GRASS_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(BELL, Blocks.BELL.defaultBlockState());
        level.setDefaultSpawnPos(PLAYER_POS, 0f);

        VillageManager village = new VillageManager(id("village"), NAME, level, BELL, 2);
        village.claim().setOwner(ownerId, ownerName);
        UUID townHallFrame = id("frame/townhall");
        village.setTownHallFrame(townHallFrame, BELL.above());

        // Storage: four chests of food, wood, stone and emeralds.
        StorageBuilding storage = new StorageBuilding(id("frame/storage"), new BlockPos(7, 66, -7),
                new BlockPos(4, GROUND, -8), new BlockPos(10, GROUND + 4, -2), new BlockPos(7, 65, -2), "Storage");
        shell(level, storage, Blocks.OAK_PLANKS);
        chest(level, storage, new BlockPos(5, 65, -7), new ItemStack(Items.BREAD, 32), new ItemStack(Items.CARROT, 24),
                new ItemStack(Items.COOKED_BEEF, 12), new ItemStack(Items.WHEAT, 20), new ItemStack(Items.APPLE, 8));
        chest(level, storage, new BlockPos(6, 65, -7), new ItemStack(Items.OAK_LOG, 48), new ItemStack(Items.OAK_PLANKS, 64),
                new ItemStack(Items.STICK, 32));
        chest(level, storage, new BlockPos(8, 65, -7), new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.STONE, 32),
                new ItemStack(Items.COAL, 16), new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.TORCH, 16));
        // the village's money: emeralds bound to it, as the host binds what a village earns
        chest(level, storage, new BlockPos(9, 65, -7), VillageItemOwnership.produce(new ItemStack(Items.EMERALD, 24), village));
        village.addBuilding(storage);

        // House: a bed for everyone.
        HouseBuilding house = new HouseBuilding(id("frame/house"), new BlockPos(-9, 66, -7),
                new BlockPos(-14, GROUND, -8), new BlockPos(-4, GROUND + 4, -2), new BlockPos(-9, 65, -2), "House");
        shell(level, house, Blocks.OAK_PLANKS);
        List<BlockPos> beds = new ArrayList<>();
        for (int x = -13; x <= -6; x++) {
            BlockPos bed = new BlockPos(x, 65, -7);
            // a whole bed: the head at the bed's position (as the house lists it), the foot south of it, facing north
            level.setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD));
            level.setBlockAndUpdate(bed.south(), Blocks.RED_BED.defaultBlockState());
            house.addBed(bed);
            beds.add(bed);
        }
        village.addBuilding(house);

        // Kitchen: a furnace and a crafting table.
        KitchenBuilding kitchen = new KitchenBuilding(id("frame/kitchen"), new BlockPos(7, 66, 9),
                new BlockPos(4, GROUND, 4), new BlockPos(10, GROUND + 4, 10), new BlockPos(7, 65, 4), "Kitchen");
        shell(level, kitchen, Blocks.OAK_PLANKS);
        BlockPos furnace = new BlockPos(5, 65, 9), table = new BlockPos(6, 65, 9);
        level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
        level.setBlockAndUpdate(table, Blocks.CRAFTING_TABLE.defaultBlockState());
        kitchen.addHeat(KitchenBuilding.HeatSource.FURNACE, furnace);
        kitchen.addCraftingTable(table);
        village.addBuilding(kitchen);

        // Ranch: a fenced pen with cows, sheep and chickens.
        RanchBuilding ranch = new RanchBuilding(id("frame/ranch"), new BlockPos(-9, 66, 5),
                new BlockPos(-14, GROUND, 4), new BlockPos(-4, GROUND + 2, 12), new BlockPos(-9, 65, 4), "Ranch");
        fence(level, ranch);
        village.addBuilding(ranch);
        animal(level, EntityType.COW, -12, 6, "cow/1");
        animal(level, EntityType.COW, -10, 8, "cow/2");
        animal(level, EntityType.SHEEP, -8, 6, "sheep/1");
        animal(level, EntityType.SHEEP, -6, 10, "sheep/2");
        animal(level, EntityType.CHICKEN, -12, 10, "chicken/1");
        animal(level, EntityType.CHICKEN, -7, 8, "chicken/2");

        VillageManagerRegistry.get(level.getServer()).add(village, townHallFrame);
        walkable(level, village.getGraph());

        // The villagers, each bound to the village with a bed of the house.
        villager(level, village, house, beds.get(0), "Anna", Profession.COOK, 6, 6);
        villager(level, village, house, beds.get(1), "Bram", Profession.FARMER, -2, 3);
        villager(level, village, house, beds.get(2), "Cedric", Profession.GUARD, 3, -1, Items.IRON_SWORD, Items.IRON_CHESTPLATE);
        villager(level, village, house, beds.get(3), "Dora", Profession.ARCHER, -3, -1, Items.BOW);
        villager(level, village, house, beds.get(4), "Emil", Profession.BUILDER, 1, -4);
        villager(level, village, house, beds.get(5), "Fiona", Profession.TRADESMAN, 4, 3);
        villager(level, village, house, beds.get(6), "Gus", Profession.BLACKSMITH, -4, 2);
        villager(level, village, house, beds.get(7), "Hazel", Profession.CHILD, 1, 2);
        return village;
    }

    /** The village's nav graph, as the host's scan leaves it: a node wherever the ground is solid and the two cells above are air. */
    private static void walkable(ServerLevel level, NavGraph graph) {
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++) {
                BlockPos feet = new BlockPos(x, GROUND + 1, z);
                BlockState floor = level.getBlockState(feet.below());
                if (floor.isAir() || !level.getBlockState(feet).isAir() || !level.getBlockState(feet.above()).isAir()) continue;
                graph.add(new NavNode(x, feet.getY(), z, floor.getBlock()));
            }
    }

    /** Floor, walls and roof of the room's shell, with an open doorway and the door. */
    private static void shell(ServerLevel level, Building b, Block wall) {
        BlockPos min = b.shellMin(), max = b.shellMax();
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int y = min.getY(); y <= max.getY(); y++)
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    boolean edge = x == min.getX() || x == max.getX() || y == min.getY() || y == max.getY()
                            || z == min.getZ() || z == max.getZ();
                    level.setBlockAndUpdate(new BlockPos(x, y, z), edge ? wall.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
        BlockPos door = b.getDoorPos();
        level.setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(door.above(), Blocks.AIR.defaultBlockState());
    }

    /** A pen: fence on the rim, grass inside, a gap at the gate. */
    private static void fence(ServerLevel level, Building b) {
        BlockPos min = b.shellMin(), max = b.shellMax();
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                boolean rim = x == min.getX() || x == max.getX() || z == min.getZ() || z == max.getZ();
                if (rim) level.setBlockAndUpdate(new BlockPos(x, GROUND + 1, z), Blocks.OAK_FENCE.defaultBlockState());
            }
        level.setBlockAndUpdate(b.getDoorPos(), Blocks.AIR.defaultBlockState());
    }

    /** A chest block whose block entity holds the stacks, registered with the storage. */
    private static void chest(ServerLevel level, StorageBuilding storage, BlockPos pos, ItemStack... stacks) {
        BlockState state = Blocks.CHEST.defaultBlockState();
        level.setBlockAndUpdate(pos, state);
        if (level.getBlockEntity(pos) instanceof Container c) {
            int slot = 0;
            for (ItemStack s : stacks) {
                int left = s.getCount();
                while (left > 0 && slot < c.getContainerSize()) {
                    int n = Math.min(left, s.getMaxStackSize());
                    c.setItem(slot++, s.copyWithCount(n));
                    left -= n;
                }
            }
        }
        storage.addChest(pos);
    }

    private static void animal(ServerLevel level, EntityType<? extends Entity> type, int x, int z, String id) {
        Entity e = type.create(level);
        if (e == null) return;
        e.setUUID(id("animal/" + id));
        e.moveTo(x + 0.5, GROUND + 1, z + 0.5, 0f, 0f);
        level.addFreshEntity(e);
    }

    private static void villager(ServerLevel level, VillageManager village, HouseBuilding house, BlockPos bed,
                                 String name, Profession job, int x, int z, Item... gear) {
        NpcEntity npc = DynamicVillages.NPC.get().create(level);
        npc.setUUID(id("npc/" + name));
        npc.setNpcId(id("npc/" + name));
        npc.setGivenName(name);
        npc.setCustomName(Component.literal(name));
        npc.setProfession(job);
        for (Item g : gear) {
            ItemStack s = new ItemStack(g);
            npc.setItemSlot(g == Items.IRON_CHESTPLATE ? EquipmentSlot.CHEST : EquipmentSlot.MAINHAND, s);
        }
        npc.moveTo(x + 0.5, GROUND + 1, z + 0.5, 0f, 0f);
        level.addFreshEntity(npc);
        village.bindVillager(npc);
        village.assignBed(npc.getNpcId(), house, bed);
    }
}
